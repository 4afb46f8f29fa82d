// Stand-in for the TSL ASCII protocol SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.uk.tsl.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An event that observers subscribe to. */
public class Observable<T> {
    public interface Observer<T> {
        void update(Observable<? extends T> observable, T value);
    }

    private final List<Observer<T>> observers = new CopyOnWriteArrayList<>();

    public void addObserver(Observer<T> observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(Observer<T> observer) {
        observers.remove(observer);
    }

    public void notifyObservers(T value) {
        for (Observer<T> o : observers) {
            o.update(this, value);
        }
    }
}

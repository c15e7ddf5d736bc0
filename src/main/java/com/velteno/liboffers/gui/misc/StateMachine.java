/*
 * Keeps named states and forwards touch and gesture callbacks to the current one, but only when
 * that state also implements the matching interface. Ids map to State objects in a HashMap, and
 * currentState holds the id rather than the object, so each callback looks it up again. setState
 * runs exit on the old state and then enter on the new one. updateState lets the current state
 * choose the next id by returning it from update. With no current state, every forwarded call and
 * updateState do nothing.
 */
package com.velteno.liboffers.gui.misc;

import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;

import java.util.HashMap;

public class StateMachine implements TouchEvents, GestureEvents {
    private HashMap<String, State> states;
    private String currentState;

    public StateMachine() {
        states = new HashMap<String, State>(2);
    }

    /**
     * Null states and null or empty ids are dropped without notice. Reusing an id replaces the
     * earlier state; if that id was current, the new object gets later callbacks without ever
     * having entered.
     */
    public void addState(State state, String stateId) {
        if (state != null && stateId != null && stateId.length() > 0) {
            states.put(stateId, state);
        }
    }

    @Override
    public void gestureRecognized(GestureRecognizer gestureRecognizer) {
        State state = states.get(currentState);
        // A state that lacks GestureEvents simply ignores gestures, and the touch methods below
        // follow the same pattern with TouchEvents.
        if (state != null && state instanceof GestureEvents) {
            GestureEvents gestureEvents = (GestureEvents) state;
            gestureEvents.gestureRecognized(gestureRecognizer);
        }
    }

    public void removeAllStates() {
        states.clear();
        currentState = null;
    }

    /**
     * The id must not be null, since equals is called on it. Removing the current state clears
     * currentState without calling its exit.
     */
    public void removeStateWithId(String stateId) {
        states.remove(stateId);
        if (stateId.equals(currentState)) {
            currentState = null;
        }
    }

    /**
     * An unknown id changes nothing. Setting the current id again exits and re-enters that same
     * state. The old state is still registered here, because removing the current id also clears
     * currentState.
     */
    public void setState(String stateId) {
        State state = states.get(stateId);
        if (state != null) {
            if (currentState != null) {
                State currState = states.get(currentState);
                currState.exit();
            }
            state.enter();
            currentState = stateId;
        }
    }

    public void shutdown() {
        // With no current state there is nothing to exit
        State state = states.get(currentState);
        if (state != null) {
            state.exit();
        }
        // The states stay registered, unlike removeAllStates, so setState can start the machine
        // again.
        currentState = null;
    }

    @Override
    public void touchesBegan(MotionEvent touch, View view) {
        State state = states.get(currentState);
        if (state != null && state instanceof TouchEvents) {
            TouchEvents touchEvents = (TouchEvents) state;
            touchEvents.touchesBegan(touch, view);
        }
    }

    @Override
    public void touchesCancelled(MotionEvent touch, View view) {
        State state = states.get(currentState);
        if (state != null && state instanceof TouchEvents) {
            TouchEvents touchEvents = (TouchEvents) state;
            touchEvents.touchesCancelled(touch, view);
        }
    }

    @Override
    public void touchesEnded(MotionEvent touch, View view) {
        State state = states.get(currentState);
        if (state != null && state instanceof TouchEvents) {
            TouchEvents touchEvents = (TouchEvents) state;
            touchEvents.touchesEnded(touch, view);
        }
    }

    @Override
    public void touchesMoved(MotionEvent touch, View view) {
        State state = states.get(currentState);
        if (state != null && state instanceof TouchEvents) {
            TouchEvents touchEvents = (TouchEvents) state;
            touchEvents.touchesMoved(touch, view);
        }
    }

    /**
     * update returns the id to switch to, or null to stay. The new state's enter runs inside this
     * call, and setState ignores a returned id that is unknown.
     */
    public void updateState(double timeDifference, double elapsedTime) {
        if (currentState != null) {
            State state = states.get(currentState);
            String newState = state.update(timeDifference, elapsedTime);
            if (newState != null) {
                setState(newState);
            }
        }
    }
}

/*
 * A class with no state or behavior beyond its constructor.
 */
package com.dalralin.util.safe;

public class EmptyMarker {

    public EmptyMarker() {
        super();
    }
}

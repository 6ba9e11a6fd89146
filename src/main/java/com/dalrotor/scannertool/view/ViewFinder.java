/*
 * A static shortcut for findViewById that returns null when no view has the id.
 */
package com.dalrotor.scannertool.view;

import android.view.View;

/**
 * Looks a view up by id inside a root view (a list row, a page); callers cast the result.
 */
public class ViewFinder {

    public static View get(View root, int id) {
        return root.findViewById(id);
    }
}

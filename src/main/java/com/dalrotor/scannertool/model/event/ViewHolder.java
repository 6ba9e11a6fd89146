/*
 * Wraps one Android View reference, as passed in, in a public field.
 */
package com.dalrotor.scannertool.model.event;

import android.view.View;

public class ViewHolder {
    public View view;

    public ViewHolder(View view){
        this.view = view;
    }
}

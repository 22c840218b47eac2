/*
 * Contract for a LifecycleOwner that manages an attached view, follows the host's lifecycle calls,
 * and can reset, or submit an output model and return a boolean.
 */
package com.dorvaza.commonsdk.common.vh;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

public interface ViewHandler<OutputData> extends LifecycleOwner {

    void onAttachedView(View view);

    void onDetachedView();

    View getView();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onReset();

    boolean onSubmit(@NonNull OutputData model);

}

/*
 * Serves as the base for the app's fragments. onCreate stores the host activity and application,
 * cast to their concrete types, so subclasses can use them in onCreateView, which runs later.
 * Hosting the fragment in any other activity type makes the cast throw.
 */
package cz.galveto.dsl.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import cz.galveto.dsl.activities.DSLMereniRychlosti;
import cz.galveto.dsl.tools.MyApplication;

public class BaseFragment extends Fragment {

    public DSLMereniRychlosti activity;
    public MyApplication application;

    protected View fragmentView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.activity = (DSLMereniRychlosti)this.getActivity();
        this.application = (MyApplication)this.activity.getApplication();
    }
}

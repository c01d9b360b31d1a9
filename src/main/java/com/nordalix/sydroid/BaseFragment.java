/*
 * Base fragment that inflates the subclass layout, binds it with data binding and then hands
 * control to the subclass init hook, plus a short toast helper.
 */
package com.nordalix.sydroid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;

public abstract class BaseFragment<DB extends ViewDataBinding> extends Fragment {
   protected DB dataBing;
    @Override
    public View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(getLayoutId(), null);
        // The binding is made before init, so dataBing is ready inside the subclass hook.
        // Inflation passes no parent, so the root's XML layout params are not applied.
        dataBing = DataBindingUtil.bind(view);
        init();
        return view;
    }

    protected void showToast(String toast)
    {
        Toast.makeText(getContext(), toast, Toast.LENGTH_SHORT).show();
    }
    protected abstract void init();
    public abstract int getLayoutId();
}

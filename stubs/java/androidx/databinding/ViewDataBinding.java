// Stand-in for the androidx.databinding runtime (ViewDataBinding), which no registry here serves: no expressions.
package androidx.databinding;

import android.view.View;

/**
 * Base of the generated com.nordalix.sydroid.databinding.*Binding classes (src/build/DataBindingGen.java).
 * The root view keeps its binding as a keyed tag, so DataBindingUtil.getBinding finds it again.
 */
public abstract class ViewDataBinding {
    /** View tag key for the binding; package 0x7e, so no resource id of the app (0x7f) can be the same key. */
    static final int BINDING_TAG_KEY = 0x7e0d0b01;

    private final View mRoot;

    protected ViewDataBinding(View root) {
        mRoot = root;
        root.setTag(BINDING_TAG_KEY, this);
    }

    public View getRoot() {
        return mRoot;
    }

    /** Detaches this binding from its root view. */
    public void unbind() {
        if (mRoot.getTag(BINDING_TAG_KEY) == this) {
            mRoot.setTag(BINDING_TAG_KEY, null);
        }
    }

    static ViewDataBinding getBinding(View view) {
        Object binding = view.getTag(BINDING_TAG_KEY);
        return binding instanceof ViewDataBinding ? (ViewDataBinding) binding : null;
    }
}

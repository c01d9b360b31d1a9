// Stand-in for the androidx.databinding runtime (DataBindingUtil), which no registry here serves: no expressions.
package androidx.databinding;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;

/**
 * Binds a layout's root view to its generated binding class. The build step tags the root of each layout written in
 * {@code <layout>} form "layout/<name>_0"; that tag names the class <app package>.databinding.<Name>Binding.
 */
public class DataBindingUtil {
    private static final String TAG_PREFIX = "layout";

    private DataBindingUtil() {
    }

    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        return bindToAddedViews(content, 0);
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
                                                        boolean attachToParent) {
        boolean useChildren = parent != null && attachToParent;
        int startChildren = useChildren ? parent.getChildCount() : 0;
        View view = inflater.inflate(layoutId, parent, attachToParent);
        if (useChildren) {
            return bindToAddedViews(parent, startChildren);
        }
        return bind(view);
    }

    /** The binding the view already has, else a new one from its layout tag; null for a view with no such tag. */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T bind(View root) {
        if (root == null) {
            return null;
        }
        ViewDataBinding existing = ViewDataBinding.getBinding(root);
        if (existing != null) {
            return (T) existing;
        }
        String className = bindingClassName(root);
        if (className == null) {
            return null;
        }
        try {
            Class<?> bindingClass = Class.forName(className, true, DataBindingUtil.class.getClassLoader());
            return (T) bindingClass.getMethod("bind", View.class).invoke(null, root);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            throw new IllegalStateException("no binding class " + className + " for " + root.getTag(), e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        }
    }

    /** The binding kept by the view, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T getBinding(View view) {
        return view == null ? null : (T) ViewDataBinding.getBinding(view);
    }

    private static <T extends ViewDataBinding> T bindToAddedViews(ViewGroup parent, int startChildren) {
        int added = parent.getChildCount() - startChildren;
        if (added <= 0) {
            return null;
        }
        return bind(parent.getChildAt(startChildren));
    }

    /** "layout/activity_main_0" (or "layout-land/..._0") -> "<package>.databinding.ActivityMainBinding". */
    private static String bindingClassName(View root) {
        Object tag = root.getTag();
        if (!(tag instanceof String)) {
            return null;
        }
        String s = (String) tag;
        int slash = s.indexOf('/');
        if (!s.startsWith(TAG_PREFIX) || slash < 0 || !s.endsWith("_0")) {
            return null;
        }
        StringBuilder name = new StringBuilder(root.getContext().getPackageName()).append(".databinding.");
        for (String part : s.substring(slash + 1, s.length() - 2).split("_")) {
            if (!part.isEmpty()) {
                name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return name.append("Binding").toString();
    }
}

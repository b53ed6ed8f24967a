// Stand-in for the support library's alert dialog under the name that the app's code uses; no
// registry serves it so. Its builder hands everything on to the framework's AlertDialog.Builder.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {
    /** What the builder has been given so far. */
    public static class Params {
        public final Context a;
        public CharSequence f;
        CharSequence message;
        DialogInterface.OnClickListener positiveListener;
        public CharSequence l;
        public DialogInterface.OnClickListener n;
        DialogInterface.OnCancelListener cancelListener;
        View view;

        Params(Context context) {
            this.a = context;
        }
    }

    /** The builder: b sets the message, a(OnClickListener) the OK button, a() creates the dialog. */
    public static class a {
        public final Params a;

        public a(Context context) {
            this.a = new Params(context);
        }

        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        public a a(DialogInterface.OnClickListener positiveListener) {
            a.positiveListener = positiveListener;
            return this;
        }

        public a a(View view) {
            a.view = view;
            return this;
        }

        public a a(DialogInterface.OnCancelListener cancelListener) {
            a.cancelListener = cancelListener;
            return this;
        }

        public AlertDialog a() {
            AlertDialog.Builder builder = new AlertDialog.Builder(a.a).setTitle(a.f).setMessage(a.message).setView(a.view)
                    .setPositiveButton(android.R.string.ok, a.positiveListener).setOnCancelListener(a.cancelListener);
            if (a.l != null) {
                builder.setNegativeButton(a.l, a.n);
            }
            return builder.create();
        }
    }
}

// Stand-in for androidx.viewbinding.ViewBinding, which no registry reached here serves: the one
// method that the classes under databinding/ implement.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
  @NonNull
  View getRoot();
}

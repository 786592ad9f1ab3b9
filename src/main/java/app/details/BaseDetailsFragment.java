/*
 * Base class for the details-screen tab fragments. Subclasses read the item and queue state that
 * MleDetailsActivity exposes statically, and they rebuild their views when refresh is called.
 */
package app.details;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.media.Listing;
import app.model.QueueItem;
import app.util.AndroidUtils;

import com.evdelin.mediarenderer.ui.MleDetailsActivity;

public abstract class BaseDetailsFragment extends Fragment {

   // Public methods

   public abstract void refresh();

   // Protected methods

   protected Listing getDetailsItem() {
      return MleDetailsActivity.getCurrentEntity();
   }

   /**
    * Returns null whenever the fragment's activity is not an MleDetailsActivity, including when
    * none is found, so callers must check the result.
    */
   protected MleDetailsActivity getDetailsActivity() {
      FragmentActivity activity = AndroidUtils.getActivityFromFragment(this);
      if (activity instanceof MleDetailsActivity) {
         return (MleDetailsActivity) activity;
      }
      return null;
   }

   protected QueueItem getDetailsState() {
      return MleDetailsActivity.getCurrentItem();
   }
}

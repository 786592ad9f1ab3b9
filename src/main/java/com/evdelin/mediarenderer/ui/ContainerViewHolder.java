/*
 * Shows a container row in the queue list and wires its drag handle. createViewHolder inflates the
 * row and finds its views. bind then checks that the entry is a Container2 and passes it to
 * bindContainer. bindContainer builds the title text, adds diagnostics when assertions are
 * enabled, and sets the click listener, tag and status visibility. The view fields are set only by
 * createViewHolder, so a holder built straight from the constructor has null views.
 */
package com.evdelin.mediarenderer.ui;

import com.evdelin.app.upnpcast.R;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MotionEventCompat;

import app.ContentApplication;
import app.model.Container2;
import app.model.Entry;
import app.mediaqueue.MediaQueueItemCache;
import app.image.GlideHelper;
import app.util.Logger2;

public class ContainerViewHolder extends BaseViewHolder
{
    private static final String logTag = Logger2.makeTag(ContainerViewHolder.class);
    private static final boolean debugEnabled = ContentApplication.assertionsEnabled();

    TextView description;
    TextView details;
    ImageView dragHandle;
    View statusView;

    public ContainerViewHolder(View view)
    {
        super(view);
    }

    public static ContainerViewHolder createViewHolder(ViewGroup parent, final TouchStartListener listener)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View rootView = inflater.inflate(R.layout.queue_container_item, parent, false);
        final ContainerViewHolder holder = new ContainerViewHolder(rootView);

        holder.statusView = rootView.findViewById(R.id.containerStatusView);
        holder.description = rootView.findViewById(R.id.queueItemTitle);
        holder.details = rootView.findViewById(R.id.queueItemSubtitle);
        holder.dragHandle = rootView.findViewById(R.id.queueItemDragHandle);
        // Only ACTION_DOWN calls the listener, so each touch on the handle reports once, at its
        // start; returning false leaves the event unconsumed for other handling.
        holder.dragHandle.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN)
                {
                    listener.onTouchStart(holder);
                }
                return false;
            }
        });

        return holder;
    }

    @Override
    public void bind(AppCompatActivity activity, Entry childEntry, View.OnClickListener itemClickListener,
                     GlideHelper.ImageLoadListener imageLoadListener, boolean showNumber)
    {
        // Any other entry type is logged and reported through assertFail, and the row's views are
        // not updated by this call.
        if (childEntry instanceof Container2)
        {
            Container2 container2 = (Container2) childEntry;
            bindContainer(container2, itemClickListener);
        }
        else
        {
            Logger2.error(logTag, "oops");
            ContentApplication.assertFail();
        }
    }

    public void bindContainer(Container2 container2, View.OnClickListener itemClickListener)
    {
        // The remaining count is getMode() minus getSize(), which the debug text labels
        // NumAvailItems and NextOffset; for example 50 and 20 give 30, while zero or a negative
        // result selects the plain templates below.
        int numUnviewed = container2.getMode() - container2.getSize();

        StringBuilder descriptionBuilder = new StringBuilder();
        // Containers of kind ITEM show the bare description; other kinds wrap it in a string
        // resource chosen by remaining count and selectability.
        if (container2.getParent() != Container2.Kind.ITEM)
        {
            // The remaining count is shown only when it is positive and the container is not
            // refreshable, a flag the debug text calls NumAvailUnknown.
            if (numUnviewed > 0 && !container2.isRefreshable())
            {
                int unviewedResourceId;
                if (container2.isSelectable())
                {
                    unviewedResourceId = R.string.containerRemainingSelectable;
                }
                else
                {
                    unviewedResourceId = R.string.containerRemaining;
                }
                // The count is passed as a string and is the first format argument, with the
                // description second.
                String descriptionTemplate = ContentApplication.getAppContext().getString(unviewedResourceId, "" + numUnviewed, container2.getDescription());
                descriptionBuilder.append(descriptionTemplate);
            }
            else
            {
                int viewedResourceId;
                if (container2.isSelectable())
                {
                    viewedResourceId = R.string.containerSelectable;
                }
                else
                {
                    viewedResourceId = R.string.containerPlain;
                }
                String descriptionTemplate = ContentApplication.getAppContext().getString(viewedResourceId,  container2.getDescription());
                descriptionBuilder.append(descriptionTemplate);
            }
        }
        else
        {
            descriptionBuilder.append(container2.getDescription());
        }

        description.setText(descriptionBuilder.toString());

        // Diagnostics go into details only when assertions are enabled; otherwise this method
        // leaves details untouched.
        if (ContentApplication.assertionsEnabled())
        {
            StringBuilder builder = new StringBuilder();
            builder.append("NumAvailItems=").append(container2.getMode()).append(", ");
            builder.append("NextOffset=").append(container2.getSize()).append(", ");
            builder.append("QT=").append(container2.getParent().name());

            builder.append(", NumAvailUnknown=").append(container2.isRefreshable()).append("");
            MediaQueueItemCache cache = container2.getFilter();
            builder.append("\nCacheOffset=").append(cache.getOffset()).append(", ");
            builder.append("CacheSize=").append(cache.getList().size()).append(", ");
            builder.append("CacheShuffled=").append(cache.isShuffled());

            builder.append(", LoadedWhenShuffled=").append(cache.isComplete()).append("");

            builder.append("\n").append(container2.getPlaybackInfo().getLabel());

            details.setText(builder.toString());
            details.setVisibility(View.VISIBLE);
        }

        description.setOnClickListener(itemClickListener);
        // The container is stored as the view's tag so the click listener can read it back from
        // the tapped view.
        description.setTag(container2);
        // INVISIBLE rather than GONE keeps the status view's space, so the title does not shift
        // between local and other containers.
        statusView.setVisibility(container2.isLocal() ? View.VISIBLE : View.INVISIBLE);
    }
}

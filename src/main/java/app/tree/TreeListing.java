/*
 * Shows a tree as a flat RecyclerView list whose children are loaded only when a node is first
 * expanded. TreeAdapter keeps the visible nodes in display order: expanding inserts a node's
 * children right after it, collapsing removes all its visible descendants, and one node can be
 * selected. When a node's children are still null, loadChildren is called with a callback, and a
 * loading flag blocks toggling and selection until it returns. LazyTreeAdapter runs the subclass's
 * fetchChildren in an AsyncTask and binds rows with depth indent, state icon and selection colour.
 * TreeNode holds the title, depth, expansion, error flag and cached children.
 */
package app.tree;

import com.evdelin.app.upnpcast.R;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util.Logger2;


public abstract class TreeListing
{
  private static final String TAG = "b";

  /**
   * Subclasses supply onLoadStart, fetchChildren and onChildrenLoaded, plus TreeAdapter's hooks
   * for insertion, selection and deselection.
   */
  public static abstract class LazyTreeAdapter extends TreeAdapter
  {
    private Drawable leafIcon;
    private Drawable collapsedIcon;
    private Drawable expandedIcon;
    /**
     * Holds only the most recently started task; cancelLoad acts on it.
     */
    private LoadChildrenTask loadTask;

    public LazyTreeAdapter()
    {
    }

    @Override
    public void loadChildren(final int position, final TreeNode node, final ChildrenCallback callback)
    {
      // Nodes given to this adapter must be SimpleNode instances or this cast throws.
      startLoadTask(position, (SimpleNode) node, callback);
    }

    public void startLoadTask(final int position, final SimpleNode node, final ChildrenCallback callback)
    {
      loadTask = new LoadChildrenTask(position, node, callback);
      loadTask.execute();
    }


    /**
     * AsyncTask runs onPreExecute and onPostExecute on the main thread and doInBackground on a
     * worker thread, so fetchChildren must not touch views.
     */
    public class LoadChildrenTask extends AsyncTask<Void, Void, List>
    {
      private int position;
      private SimpleNode node;
      private ChildrenCallback callback;

      public LoadChildrenTask(int position, SimpleNode node, ChildrenCallback callback)
      {
        this.position = position;
        this.node = node;
        this.callback = callback;
      }

      @Override
      protected void onPreExecute()
      {
        onLoadStart();
      }

      @Override
      protected List doInBackground(Void... params)
      {
        return loadInBackground(params);
      }

      @Override
      protected void onPostExecute(List result)
      {
        deliverResult(result);
      }

      protected List loadInBackground(final Void... params)
      {
        return fetchChildren(position, node);
      }
 
      protected void deliverResult(final List result)
      {
        // A cancelled task does not deliver its result.
        if (!isCancelled())
        {
          // The callback runs first so the children are already inserted into the list before the
          // subclass hook runs.
          callback.onChildrenLoaded(result);
          onChildrenLoaded();
        }
      }

    } // LoadChildrenTask

    public abstract void onLoadStart();

    public abstract List fetchChildren(int position, SimpleNode node);

    public abstract void onChildrenLoaded();

    /**
     * The three icons are loaded on first use from the bound view's context and cached for the
     * adapter's lifetime, so overriding a resource getter only takes effect before that first
     * load.
     */
    protected Drawable getCollapsedIcon(final View view)
    {
      if (collapsedIcon == null)
        collapsedIcon = ContextCompat.getDrawable(view.getContext(), getCollapsedIconRes());

      return collapsedIcon;
    }

    protected int getCollapsedIconRes()
    {
      return R.drawable.tree_collapsed;
    }

    protected Drawable getExpandedIcon(final View view)
    {
      if (expandedIcon == null)
        expandedIcon = ContextCompat.getDrawable(view.getContext(), getExpandedIconRes());

      return expandedIcon;
    }

    protected int getExpandedIconRes()
    {
      return R.drawable.tree_expanded;
    }

    protected Drawable getLeafIcon(final View view)
    {
      if (leafIcon == null)
        leafIcon = ContextCompat.getDrawable(view.getContext(), getLeafIconRes());

      return leafIcon;
    }

    protected int getLeafIconRes()
    {
      return R.drawable.tree_leaf;
    }

    protected int getSelectedColorRes()
    {
      return R.color.selected_color; // 'selected_color'
    }

    protected int getDefaultColorRes()
    {
      return android.R.color.transparent;
    }

    /**
     * The indent is depth times a dimension, e.g. depth 2 at 16 px gives 32 px of left padding.
     * Error nodes report not expandable, so they get the leaf icon. Selection is matched by object
     * identity.
     */
    public void bindNode(NodeViewHolder holder, final int position)
    {
      SimpleNode node = (SimpleNode) getNode(position);

      Logger2.i(TAG, "onBindViewHolder(): position=" + position + ", title=" + node.getTitle());

      // Set the row's title.

      if (node.isError())
        holder.titleView.setText("Error: " + node.getTitle());
      else
        holder.titleView.setText(node.getTitle());

      // Set indent width using padding on the indentView.

      int iw = holder.itemView.getResources().getDimensionPixelSize(R.dimen.textResId);
      int px = node.getDepth() * iw;
      holder.indentView.setPadding(px, holder.indentView.getPaddingTop(), holder.indentView.getPaddingRight(), holder.indentView.getPaddingBottom());

      // Set the icon based on node/expanded status.

      if (!node.isExpandable())
        holder.iconView.setImageDrawable(getLeafIcon(holder.itemView));
      else if (node.isExpanded())
        holder.iconView.setImageDrawable(getExpandedIcon(holder.itemView));
      else
        holder.iconView.setImageDrawable(getCollapsedIcon(holder.itemView));

      // Set the background color based on whether the list item is selected or not.

      if (node == getSelectedNode())
        holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), getSelectedColorRes()));
      else
        holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), getDefaultColorRes()));
    }

    /**
     * The icon button toggles expansion and the row itself selects, through separate listeners.
     */
    @Override
    public NodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tree_item, parent, false);

      final View indentView = view.findViewById(R.id.treeItemIndent);
      final ImageButton iconView = (ImageButton) view.findViewById(R.id.treeItemIcon);
      final TextView titleView = (TextView) view.findViewById(R.id.treeItemTitle);
      final NodeViewHolder holder = new NodeViewHolder(view, indentView, iconView, titleView);
                                
      // Setup Expand/Collapse behavior.

      iconView.setOnClickListener
      (
        new View.OnClickListener()
        {
          @Override
          public void onClick(final View v)
          {
            final int position = holder.getAdapterPosition();

            // A holder whose row has no current adapter position is ignored instead of being
            // passed on as an index.
            if (position == RecyclerView.NO_POSITION)
              return;

            toggleNode(position);
          }

        }
      );

      // Setup the row's select behavior.

      holder.itemView.setOnClickListener
      (
         new View.OnClickListener()
         {
           @Override
           public void onClick(final View v)
           {
             int position = holder.getAdapterPosition();

             if (position == RecyclerView.NO_POSITION)
               return;

             selectNode(position);
           }
         }
      );

      return holder;
    }


    /**
     * cancel(false) lets a running fetch finish, but deliverResult drops its result, so the node's
     * children stay null and the next expand starts a new load.
     */
    public void cancelLoad()
    {
      if (loadTask != null)
      {
        loadTask.cancel(false);
        loadTask = null;
        // The dropped result never reaches the callback, so loading ends here.
        super.loading = false;
      }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
    {
      bindNode((NodeViewHolder) holder, position);
    }
  }

  /**
   * The concrete node type LazyTreeAdapter casts to when loading and binding.
   */
  public static class SimpleNode extends TreeNode
  {
    public SimpleNode(final String title)
    {
      super(title);
    }
  }

  /**
   * Adapter showing the visible nodes of an expandable tree, with one node
   * that can be selected.
   */
  public static abstract class TreeAdapter extends RecyclerView.Adapter
  {

    /**
     * The flattened tree in display order: each expanded node is followed by its visible
     * descendants, and an index here equals an adapter position.
     */
    private List visibleNodes;

    private TreeNode rootNode;
    private TreeNode selectedNode;
    /**
     * True from the start of a lazy load until its callback runs; selectNode and toggleNode do
     * nothing meanwhile.
     */
    private boolean loading;
    private boolean hideRoot;

    public TreeAdapter()
    {
      visibleNodes = new ArrayList();
      hideRoot = true;
    }

    protected abstract void onChildrenInserted(int position, TreeNode parent, List children);

    public abstract void loadChildren(int position, TreeNode node, ChildrenCallback callback);

    public TreeNode getNode(final int position)
    {
      return (TreeNode) visibleNodes.get(position);
    }

    public TreeNode getRootNode()
    {
      return rootNode;
    }

    public TreeNode getSelectedNode()
    {
      return selectedNode;
    }

    public abstract void onNodeDeselected(int position, TreeNode node);

    public abstract void onNodeSelected(int position, TreeNode node);

    /**
     * Both the old and new rows are notified so each rebinds its background. The deselect hook
     * runs before the select hook, even when the same row is picked again.
     */
    public void selectNode(final int position)
    {
      if (loading)
        return;

      if (selectedNode != null)
      {
        int prevPosition = visibleNodes.indexOf(selectedNode);
        notifyItemChanged(prevPosition);

        onNodeDeselected(prevPosition, selectedNode);
      }

      selectedNode = (TreeNode) getNode(position);

      notifyItemChanged(position);

      onNodeSelected(position, selectedNode);
    }

    public void setHideRoot(boolean hideRoot)
    {
      this.hideRoot = hideRoot;
    }

    /**
     * hideRoot must be set before this call. When the root is hidden and its children are still
     * unloaded, the list stays empty until the load callback inserts them at index 0.
     */
    public void setRootNode(final TreeNode root)
    {
      rootNode = root;
      visibleNodes.clear();

      if (hideRoot)
      {
        rootNode.setDepth(-1); // so that 1st level expandable items are at zero depth.
        expandNode(-1, rootNode);
      }
      else
        visibleNodes.add(root);

      notifyDataSetChanged();
    }

    /**
     * The handler uses the calling thread's Looper, so this must be called on a thread that has
     * one, such as the main thread.
     */
    public void toggleNode(final int position)
    {
      if (loading)
        return;

      if (position >= visibleNodes.size())
        return;

      TreeNode node = (TreeNode) getNode(position);

      if (node.isExpanded())
        collapseNode(position, node);
      else
        expandNode(position, node);

      Logger2.i(TAG, "toggleNode(): notifing item changed at position=" + position);

      // Notify the change now and again once the current message has been handled.
      final Handler handler = new Handler();
      final Runnable r = new Runnable()
      {
        public void run()
        {
          notifyItemChanged(position);
        }
      };

      handler.post(r);


      notifyItemChanged(position);
    }

    @Override
    public int getItemCount()
    {
      return visibleNodes.size();
    }

    /**
     * Removes all of the elements in "treeNodes" from "visibleNodes".
     * 
     * @return The total number of view items which have been removed.
     */
    private int removeDescendants(final List treeNodes)
    {
      int numRemoved = 0;

      for (Object elem : treeNodes)
      {
        TreeNode node = (TreeNode) elem;

        if (node.isExpanded())
          numRemoved += removeDescendants(node.getChildren());

        if (node == selectedNode)
          selectedNode = null;

        visibleNodes.remove(node);
        node.setExpanded(false);
        numRemoved += 1;
      }

      return numRemoved;
    }

    private void collapseNode(final int position, final TreeNode treeNode)
    {
      // Kept so that, if the selection was among the removed rows, onNodeDeselected can still be
      // told which node lost it.
      TreeNode originallySelectedNode = selectedNode;

      List childNodes = treeNode.getChildren();
      int numChildrenRemoved = removeDescendants(childNodes);
      treeNode.setExpanded(false);

      Logger2.i(TAG, "collapseNode(): position=" + (position + 1) + ", numRemoved=" + numChildrenRemoved);

      notifyItemRangeRemoved(position + 1, numChildrenRemoved);

      if (originallySelectedNode != null && selectedNode == null)
        onNodeDeselected(-1, originallySelectedNode);
    }

    /**
     * Returns silently for error nodes and for nodes already loaded with no children. A null child
     * list starts an asynchronous load; otherwise the cached children are inserted at once.
     */
    private void expandNode(final int position, final TreeNode node)
    {
      if (!node.isExpandable())
        return;

      List children = node.getChildren();

      if (children == null) // indicates children haven't been loaded for node yet.
      {
        loading = true;

        loadChildren(position, node, new ChildrenCallback()
        {
          @Override
          public void onChildrenLoaded(List children)
          {
            // A null result becomes an empty list, so the node then reports not expandable and
            // won't trigger another load.
            if (children == null)
              children = Collections.EMPTY_LIST;
            else
              // Update the depth of each of the new nodes.

              for (Object elem : children)
              {
                TreeNode childNode = (TreeNode) elem;
                // Children sit one level below the parent; under a hidden root at depth -1 they
                // get depth 0.
                childNode.setDepth(node.getDepth() + 1);
              }

            node.setChildren(children);
            insertChildren(position, node, children);

            // End loading.
            loading = false;
          } // onChildrenLoaded

        });

      }
      else
        // Render cached children.

        insertChildren(position, node, children);
    }

    /**
     * Children go straight after their parent. For example, a parent at 3 with two children puts
     * them at 4 and 5, and every later row shifts down by two.
     */
    private void insertChildren(final int position, final TreeNode treeNode, final List childNodes)
    {
      visibleNodes.addAll(position + 1, childNodes);
      treeNode.setExpanded(true);

      notifyItemChanged(position);
      notifyItemRangeInserted(position + 1, childNodes.size());

      onChildrenInserted(position, treeNode, childNodes);
    }

    /**
     * LazyTreeAdapter invokes this from onPostExecute, so the list is updated on the main thread.
     */
    public static interface ChildrenCallback
    {
      public void onChildrenLoaded(List children);
    }
  }

  /**
   * The package-private mutators let the adapters in this package change expansion, depth and
   * children, while other code only reads them or sets the error flag.
   */
  public static abstract class TreeNode
  {
    private String title;
    private boolean expanded;
    private boolean error;
    private List children; // null until the children have been loaded
    /**
     * Set by the adapter to the parent's depth plus one; a hidden root is set to -1.
     */
    private int depth;

    public TreeNode(String title)
    {
      this.children = null;
      this.expanded = false;
      this.depth = 0;
      this.title = title;
    }

    List getChildren()
    {
      return children;
    }

    int getDepth()
    {
      return this.depth;
    }

    public String getTitle()
    {
      return this.title;
    }

    boolean isExpandable()
    {
      // An unloaded node is expandable, a node loaded with no children is not, and an error node
      // never is.
      return !error && (children == null || children.size() != 0);
    }

    public boolean isExpanded()
    {
      return expanded;
    }

    public boolean isError()
    {
      return this.error;
    }

    void setChildren(final List children)
    {
      this.children = children;
    }

    void setExpanded(final boolean expanded)
    {
      this.expanded = expanded;
    }

    public void setError(boolean isError)
    {
      this.error = isError;
    }

    void setDepth(int depth)
    {
      this.depth = depth;
    }

  }

  /**
   * Holds the three sub-views found once in onCreateViewHolder, so binding doesn't look them up
   * again.
   */
  public static class NodeViewHolder extends RecyclerView.ViewHolder
  {
    private View indentView;
    private ImageButton iconView;
    private TextView titleView;

    public NodeViewHolder(final View itemView, final View indentView, final ImageButton iconView, final TextView titleView)
    {
      super(itemView);

      this.indentView = indentView;
      this.iconView = iconView;
      this.titleView = titleView;
    }

  }

}

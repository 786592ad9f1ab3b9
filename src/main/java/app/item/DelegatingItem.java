/*
 * Wraps a Session so it can be handled as a BaseItem while still answering every Session call. The
 * constructor passes the timestamp as the base id and a fixed position of 1. The Session also
 * serves as the sibling, so listing calls and session calls reach the same object.
 */
package app.item;

import app.media.Item2;
import app.media.Listing;
import app.media.Session;

import java.util.concurrent.CopyOnWriteArrayList;

public class DelegatingItem extends BaseItem implements Session {
	private Session delegate;
	
	public DelegatingItem(long timestamp, Session delegate) {
		super(timestamp, 1);
		this.delegate = delegate;
	}
	/**
	 * Returning the session here makes the inherited Listing accessors forward to it too.
	 */
	public Listing getSibling() { return this.delegate; }
	
	public Session getDelegate() { return this.delegate; }
	public Item2 getCurrent() { return this.getDelegate().getCurrent(); }
	/**
	 * Passes all four arguments on unchanged; no state is kept here.
	 */
	public void notifyChange(Item2 info, SelectionStatus selectionStatus, String queueId, String message) { this.getDelegate().notifyChange(info, selectionStatus, queueId, message); }
	
	public void setResult(SelectionStatus success, String message) { this.getDelegate().setResult(success, message); }
	public CopyOnWriteArrayList getListeners() { return this.getDelegate().getListeners(); }
	public String getToken() { return this.getDelegate().getToken(); }
	public CopyOnWriteArrayList getChildren() { return this.getDelegate().getChildren(); }
	public Item2 getActive(boolean b) { return this.getDelegate().getActive(b); }
	public boolean isActive() { return this.getDelegate().isActive(); }
	public void setAutoplay(boolean auto) { this.getDelegate().setAutoplay(auto); }
	public SelectionStatus getResult() { return this.getDelegate().getResult(); }
	public String getResourceDeviceId() { return this.getDelegate().getResourceDeviceId(); }
	public String getRequestId() { return this.getDelegate().getRequestId(); }
	public String getErrorMessage() { return this.getDelegate().getErrorMessage(); }
}

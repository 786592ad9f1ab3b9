/*
 * Presents a Cling Container as a browsable listing whose children are fetched as container
 * children. It hands the container to BaseDidlItem as the DIDL object, so title, key and art come
 * from the base class. The label joins DidlFormatter's description with the formatted source tag.
 * An explicit searchable flag overrides the container's own.
 */
package app.upnp.audio;

import app.media.Browsable;
import app.media.DeviceRecord;
import app.media.MediaLibraryPath;
import app.upnp3.UpnpMediaLibrary;
import app.upnp5.DidlFormatter;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.container.Container;

public class ContainerEntry extends BaseDidlItem implements Browsable {
	
	private final Container container;
	/**
	 * May be null, in which case isSearchable defers to the container's isSearchable().
	 */
	private final Boolean searchable;
	
	public ContainerEntry(DeviceRecord parent, Container container, MediaLibraryPath path, int listingType, UpnpMediaLibrary.MatchPair callback, Boolean searchable) {
		super(parent, path, listingType, callback);
		this.container = container;
		this.searchable = searchable;
	}

	@Override
	protected DIDLObject getDidlObject() {
		return container;
	}

	@Override
	public String getContainerId() {
		return null;
	}

	@Override
	public String getLabel() {
		// The source tag is whatever setSourceTag last stored, and stays null until that method is
		// called.
		return DidlFormatter.describeContainer(container) + DidlFormatter.formatXml(getSourceTag());
	}

	@Override
	public Browsable.BrowseType getBrowseType() {
		return Browsable.BrowseType.CONTAINER_CHILDREN;
	}

	public Container getContainer() {
		return container;
	}

	@Override
	public boolean isSearchable() {
		// Order is explicit flag, then the container's own flag, then false when both are missing.
		if (searchable != null)
			return searchable.booleanValue();
		if (container != null)
			return container.isSearchable();
		return false;
	}
}

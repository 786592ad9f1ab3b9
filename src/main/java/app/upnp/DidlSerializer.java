/*
 * Turns the items of a DIDLContent into DIDL-Lite XML text. toXml gets a serializer from
 * Xml.newSerializer and calls writeDocument, which opens DIDL-Lite and passes each item to
 * writeItem; writeItem writes attributes and elements through writeObject and writeProperties,
 * then one res element per resource. The declaration is then cut from the text. The serializer
 * field is reused by every call, so concurrent calls on one instance would share it.
 */
package app.upnp;

import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.List;
import java.util.Locale;

import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.PersonWithRole;
import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.item.Item;
import org.xmlpull.v1.XmlSerializer;

import app.ContentApplication;

/**
 * Writes DIDL-Lite content as XML, without the XML declaration.
 */
public class DidlSerializer
{
	/**
	 * Kept across toXml calls; each call's setOutput points it at a new writer.
	 */
	private XmlSerializer serializer;

	private void ensureSerializer()
	{
		try
		{
			if (serializer == null)
			{
				// A null result becomes an exception that rethrow passes on unchecked, so toXml
				// fails before any output is set.
				if ((serializer = Xml.newSerializer()) == null)
				{
					throw new Exception("Internal error. Cannot create xml serialiser");
				}
			}
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	/**
	 * Convenience for writing <name>value</name>.
	 */
	private void writeElement(String namespace, String name, String value)
		throws IOException
	{
		serializer.startTag(namespace, name);
		serializer.text(value);
		serializer.endTag(namespace, name);
	}

	private void writeDocument(DIDLContent didlContent) throws IOException
	{
		// Passing true adds standalone="yes" to the declaration that toXml later removes.
		serializer.startDocument("UTF-8", true);
		// Avoid inserting namespaces like <x:DIDL-Lite ...> and using tags <x:item> etc.
		serializer.setPrefix("", "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/");

		// Prefixes are bound before the root start tag, so they are declared on DIDL-Lite and
		// elements in these namespaces come out as dc: and upnp:.
		serializer.setPrefix("dc", "http://purl.org/dc/elements/1.1/");
		serializer.setPrefix("upnp", "urn:schemas-upnp-org:metadata-1-0/upnp/");

		serializer.startTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "DIDL-Lite");

		// Only getItems() is written; containers produce no output.
		for (Item item : didlContent.getItems()) {
			writeItem(item);
		}

		serializer.endTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "DIDL-Lite");
		serializer.endDocument();
	}

	private void writeItem(Item item) throws IOException
	{
		serializer.startTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "item");

		// Must come right after startTag, since attributes can only be added before the first
		// child element.
		writeObject(item);

		List<Res> resources = item.getResources();
		if (resources != null)
		{
			for (Res resource : resources)
			{
				if (resource != null)
				{
					writeResource(resource);
				}
			}
		}

		serializer.endTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "item");
	}

	private void writeObject(DIDLObject didlObject) throws IOException
	{
		// Required attributes
		serializer.attribute(null, "id", didlObject.getId());
		serializer.attribute(null, "parentID", didlObject.getParentID());
		serializer.attribute(null, "restricted", didlObject.isRestricted() ? "1" : "0");

		// Required elements
		writeElement("urn:schemas-upnp-org:metadata-1-0/upnp/", "class", didlObject.getClazz().getValue());

		String title = didlObject.getTitle();
		// dc:title is written for every item, so a null or empty title gets a fixed placeholder.
		if (TextUtils.isEmpty(title))
		{
			title =  "UNKOWN TITLE";
		}

		writeElement("http://purl.org/dc/elements/1.1/", "title", title);

		String creator = didlObject.getCreator();
		if (!TextUtils.isEmpty(creator))
		{
			writeElement("http://purl.org/dc/elements/1.1/", "creator", creator);
		}

		// Write all UPnP namespace properties.
		DIDLObject.Property[] props = didlObject.getPropertiesByNamespace(DIDLObject.Property.UPNP.NAMESPACE.class);
		if (props != null)
		{
			writeProperties(props, "urn:schemas-upnp-org:metadata-1-0/upnp/");
		}
	}

	private void writeProperties(DIDLObject.Property[] props, String ns)
		throws IOException
	{
		for (DIDLObject.Property prop : props)
		{
			if (prop != null)
			{
				writeProperty(prop, ns);
			}
		}
	}

	private void writeProperty(DIDLObject.Property prop, String ns)
		throws IOException
	{
		Object val = prop.getValue();

		if (val instanceof String)
		{
			// The name is the property class's simple name lower-cased with Locale.US, so it does
			// not depend on the device locale; a class named ARTIST gives upnp:artist.
			writeElement(ns, prop.getClass().getSimpleName().toLowerCase(Locale.US), (String) val);
		}
		else if (val instanceof PersonWithRole)
		{
			// Only the person's name is written; the role is dropped.
			writeElement(ns, prop.getClass().getSimpleName().toLowerCase(Locale.US), ((PersonWithRole) val).getName());
		}
		else if (val instanceof URI)
		{
			String name = prop.getClass().getSimpleName();

			// Lower-casing would give album_art_uri, so this name is mapped to albumArtURI.
			if (name.equals("ALBUM_ART_URI"))
			{
				name = "albumArtURI";
			}
			else
			{
				name = name.toLowerCase(Locale.US);
			}

			writeElement(ns, name, val.toString());
		}
		else
		{
			ContentApplication.assertFail();
		}
	}

	private void writeResource(Res res) throws IOException
	{
		ProtocolInfo info = res.getProtocolInfo();
		String duration = res.getDuration();
		String url = res.getValue();

		// A resource lacking protocol info or a URL is skipped after assertFail; the item's other
		// resources are still written.
		if (info == null || TextUtils.isEmpty(url))
		{
			ContentApplication.assertFail();
			return;
		}

		serializer.startTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "res");
		serializer.attribute(null, "protocolInfo", info.toString());
		if (!TextUtils.isEmpty(duration))
		{
			serializer.attribute(null, "duration", duration);
		}
		// Size is written only when present and positive.
		if ((res.getSize() != null) && (res.getSize() > 0))
		{
			serializer.attribute(null, "size", res.getSize().toString());
		}

		serializer.text(url);

		serializer.endTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "res");
	}

	public String toXml(DIDLContent didlContent)
		throws IOException
	{
		ensureSerializer();
		StringWriter sw = new StringWriter();
		serializer.setOutput(sw);
		writeDocument(didlContent);
		sw.flush();

		// Remove Xml header, eg:
		//	<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
		String xml = sw.toString();
		// Optional leading whitespace, the declaration up to its first '>' and the whitespace
		// after it are removed, so the text then starts at <DIDL-Lite.
		String regex = "^\\s*<\\?xml[^>]+>\\s*";
		xml = xml.replaceFirst(regex, "");
		return xml;
	}

	// Throws any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
		// The cast to T is erased, so e is thrown unchanged; the RuntimeException return type lets
		// callers write throw rethrow(e).
		throw (T) e;
	}
}

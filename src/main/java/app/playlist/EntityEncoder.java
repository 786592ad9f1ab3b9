/*
 * Serializes a Listing into a finished FlatBuffers buffer whose root Tag carries the constant 1,
 * the caller's version and a kind byte that EntityDecoder.decode switches on. encodeWithFlags
 * picks the kind from the runtime type. Every kind writes the shared Detail through encodeBase,
 * and list kinds add an ItemList through encodeTrackList. Each helper returns a builder offset.
 * FlatBuffers needs every string, vector and child table finished before the table that refers to
 * it, so children are built inside the argument lists of the parent's create call.
 */
package app.playlist;

import app.ContentApplication;
import app.media.Browsable;
import app.media.Collection2;
import app.media.Item2;
import app.media.Listing;
import app.media.Metadata2;
import app.media.Playable;
import app.media.Session;
import app.media.TrackInfo;
import app.media.Timed;
import app.schema.Branch;
import app.schema.Config;
import app.schema.Container2;
import app.schema.Counter;
import app.schema.Detail;
import app.schema.Event;
import app.schema.Flag;
import app.schema.Frame;
import app.schema.Group;
import app.schema.Holder;
import app.schema.ItemList;
import app.schema.Link;
import app.schema.Nested;
import app.schema.Record;
import app.schema.Record2;
import app.schema.Tag;
import app.schema.Wrapper;

import com.google.flatbuffers.FlatBufferBuilder;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public abstract class EntityEncoder
{
  public static ByteBuffer encode(
    int version,
    Listing entity)
  {
    // A flags value of 0 keeps every child in encodeTrackList.
    return encodeWithFlags(version, entity, 0L);
  }

  public static ByteBuffer encodeWithFlags(
    int version,
    Listing entity,
    long flags)
  {
    // Initial size is 0; the builder grows its buffer as data is added.
    FlatBufferBuilder builder = new FlatBufferBuilder(0);

    int offset;
    // The order of these checks decides the kind for objects that implement several interfaces.
    // TrackInfo wins over everything, and a Browsable that is also Timed goes to encodeLink rather
    // than encodeContainer. Session is tested last, so only a Session that matches none of the
    // earlier types is written as kind 5.
    if (entity instanceof TrackInfo)
      offset = encodeAudio(builder, version, (TrackInfo) entity, flags);
    else if (entity instanceof Metadata2)
      offset = encodeFile(builder, version, (Metadata2) entity);
    else if (entity instanceof Collection2)
      offset = encodeImage(builder, version, (Collection2) entity);
    else if (entity instanceof Browsable)
      offset = entity instanceof Timed
        ? encodeLink(builder, version,
          (Timed) entity, (Browsable) entity)
        : encodeContainer(builder, version, (Browsable) entity);
    else if (entity instanceof Session)
      offset = encodeTable(builder, version, (Session) entity, flags);
    else
    {
      // An unsupported type still finishes the builder, with a root offset of 0.
      ContentApplication.assertFail();
      offset = 0;
    }

    builder.finish(offset);

    // dataBuffer starts at the finished data's position inside a larger array. That is why
    // PlaylistWriter writes from position() rather than from index 0.
    return builder.dataBuffer();
  }

  private static int encodeSubItem(
    FlatBufferBuilder builder,
    Item2 item)
  {
    if (item == null)
    {
      ContentApplication.assertFail();
      return 0;
    }

    // 0 is the FlatBuffers offset for an absent string field and is used when the item has no id.
    int id = 0;
    String idString = item.getId();
    if (idString != null)
      id = builder.createString(idString);

    // Enum fields are stored as ordinals, which EntityDecoder.fillList turns back into values
    // through the enums' ALL tables.
    return Config.createConfig(builder, item.getLoadState().ordinal(),
      item.getCodec().ordinal(), item.getEncoding().ordinal(),
      item.getState().ordinal(),
      item.getQuality().ordinal(),
      item.getIndex(), item.isEnabled(), id,
      item.getWidth());
  }

  private static int encodeAudio(
    FlatBufferBuilder builder,
    int version,
    TrackInfo audio,
    long flags)
  {
    // Java evaluates the arguments left to right, so the Detail, the ItemList and the Record are
    // all finished before the Group and then the Tag start.
    return Tag.createTag(builder, (short) 1, version,
      (byte) 6, Group.createGroup(builder,
        encodeBase(builder, audio),
        encodeTrackList(builder, audio, flags),
        encodeAudioFields(builder, audio)));
  }

  private static int encodeAudioFields(
    FlatBufferBuilder builder,
    TrackInfo audio)
  {
    int artistName = 0;
    int albumName = 0;
    int genre = 0;
    int comment = 0;

    if (audio.getComment() != null)
      comment = builder.createString(audio.getComment());
    if (audio.getGenre() != null)
      genre = builder.createString(audio.getGenre());
    if (audio.getAlbumName() != null)
      albumName = builder.createString(audio.getAlbumName());
    if (audio.getArtistName() != null)
      artistName = builder.createString(audio.getArtistName());

    // Null strings stay 0 and are omitted from the Record.
    return Record.createRecord(builder,
      audio.getTimestamp(),
      audio.getDurationMs(),
      comment,
      genre,
      albumName,
      audio.isDownloaded(),
      artistName,
      audio.getFlags(),
      audio.getPlayCount(),
      audio.getSizeBytes());
  }

  private static int encodeContainer(
    FlatBufferBuilder builder,
    int version,
    Browsable container)
  {
    // Kind 1 is a Link holding the Detail and the Flag.
    return Tag.createTag(builder, (short) 1, version,
      (byte) 1, Link.createLink(builder,
        encodeBase(builder, container),
        encodeContainerFields(builder, container)));
  }

  private static int encodeContainerFields(
    FlatBufferBuilder builder,
    Browsable container)
  {
    int containerId = 0;
    if (container.getContainerId() != null)
      containerId = builder.createString(container.getContainerId());

    // Only the ordinal is stored; decodeHeader clamps it into range when reading it back.
    int browseType = container.getBrowseType().ordinal();
    boolean searchable = container.isSearchable();
    return Flag.createFlag(builder, browseType, searchable, containerId);
  }

  private static int encodeBase(
    FlatBufferBuilder builder,
    Listing listing)
  {
    // Parent, key and title are written unconditionally, so they must be present. The other
    // strings are optional and stay 0 when null.
    int parent = builder.createString(listing.getParent().toString());
    int key = builder.createString(listing.getKey());
    int subtitle = 0;
    int title = builder.createString(listing.getTitle());
    int sortKey = 0;
    int image = 0;
    int iconRef = 0;
    int cover = 0;
    int pathName = 0;
    int description = 0;

    if (listing.getSortKey() != null)
      sortKey = builder.createString(listing.getSortKey());
    if (listing.getSubtitle() != null)
      subtitle = builder.createString(listing.getSubtitle());
    if (listing.getImage() != null)
      image = builder.createString(listing.getImage().serialize());
    if (listing.getIconRef() != null)
      iconRef = builder.createString(listing.getIconRef().serialize());
    if (listing.getCover() != null)
      cover = builder.createString(listing.getCover().serialize());
    if (listing.getPathName() != null)
      pathName = builder.createString(listing.getPathName());
    if (listing.getDescription() != null)
      description = builder.createString(listing.getDescription());

    String detailData = listing.getDetail();
    int detail = 0;
    if (detailData != null)
      detail = builder.createString(detailData);

    // All strings are created above because no other object may be built between startDetail and
    // endDetail.
    Detail.startDetail(builder);
    Detail.addZeta(builder, parent);
    Detail.addTheta(builder, key);
    Detail.addEta(builder, listing.getCount());
    Detail.addNu(builder, title);
    Detail.addMu(builder, sortKey);
    Detail.addDelta(builder, subtitle);
    Detail.addGamma(builder, image);
    Detail.addBeta(builder, iconRef);
    Detail.addAlpha(builder, cover);
    Detail.addIota(builder, listing.isLoaded());
    Detail.addKappa(builder, pathName);
    Detail.addEpsilon(builder, description);
    Detail.addLambda(builder, detail);
    return Detail.endDetail(builder);
  }

  private static int encodeTable(
    FlatBufferBuilder builder,
    int version,
    Session table,
    long flags)
  {
    // Kind 5 is a Holder with the Detail and the track list but no Record.
    return Tag.createTag(builder, (short) 1, version,
        (byte) 5, Holder.createHolder(builder,
          encodeBase(builder, table),
          encodeTrackList(builder, table, flags)));
  }

  private static int encodeTrackList(
    FlatBufferBuilder builder,
    Session table,
    long flags)
  {
    // The first vector holds one Nested per listener, index for index.
    int len = table.getListeners().size();
    int[] more = new int[len];
    for (int idx = 0; idx < len; idx++)
    {
      // Each listener is cast to Playable. A null slot is kept as an empty entry so positions stay
      // aligned, and the decoder skips it.
      Playable track = (Playable) table.getListeners().get(idx);
      if (track != null)
      {
        int offset = encodeTrackEntry(builder, track);
        offset = Nested.createNested(builder, offset);
        more[idx] = offset;
      }
      else
        more[idx] = Nested.createNested(builder, 0);
    }

    List list = table.getChildren();
    // Bit 0 of flags keeps only the last child
    if (list != null && list.size() > 1 &&
      (flags & 1L) == 1L)
      list = Collections.singletonList((Item2) list.get(list.size() - 1));
    // Example: with children A, B and C and flags 1, only C is written; with flags 0, all three
    // are.
    len = list == null ? 0 : list.size();
    int[] children = new int[len];
    if (len > 0)
      for (int idx = 0; idx < len; idx++)
      {
        Item2 child = (Item2) list.get(idx);
        if (child != null)
        {
          int offset = encodeTrackEntry(builder, child);
          int subItem = encodeSubItem(builder, child);
          // Each child pairs its Record2 with a Config from encodeSubItem.
          offset = Container2.createContainer(builder, offset, subItem);
          children[idx] = offset;
        }
        else
          children[idx] = Container2.createContainer(builder, 0, 0);
      }

    // Both vectors are finished here, before createItemList starts the table that points to them.
    return ItemList.createItemList(builder,
      ItemList.createValueVector(builder, more),
      ItemList.createItemVector(builder, children));
  }

  private static int encodeLink(
    FlatBufferBuilder builder,
    int version,
    Timed link,
    Browsable container)
  {
    // Kind 2 is a Branch with the Detail, the Flag and a Counter holding the duration;
    // EntityDecoder reads it in decodeFile.
    return Tag.createTag(builder, (short) 1, version,
      (byte) 2, Branch.createBranch(builder,
        encodeBase(builder, container),
        encodeContainerFields(builder, container),
        encodeLinkField(builder, link)));
  }

  private static int encodeLinkField(
    FlatBufferBuilder builder,
    Timed link)
  {
    return Counter.createCounter(builder, link.getDuration());
  }

  private static int encodeFile(
    FlatBufferBuilder builder,
    int version,
    Metadata2 file)
  {
    // Kind 3 is a Wrapper whose Event holds the tag, summary, rating and creation time;
    // EntityDecoder reads it in decodeLink.
    return Tag.createTag(builder, (short) 1, version,
      (byte) 3, Wrapper.createWrapper(builder,
        encodeBase(builder, file),
        encodeContainerFields(builder, file),
        encodeFileFields(builder, file)));
  }

  private static int encodeFileFields(
    FlatBufferBuilder builder,
    Metadata2 file)
  {
    int tag = 0;
    int summary = 0;

    if (file.getTag() != null) tag = builder.createString(file.getTag());
    if (file.getSummary() != null)
      summary = builder.createString(file.getSummary());

    return Event.createEvent(builder, tag, summary, file.getRating(),
      file.getCreated());
  }

  private static int encodeImage(
    FlatBufferBuilder builder,
    int version,
    Collection2 image)
  {
    // Kind 4 is a Frame with only the Detail and the Flag.
    return Tag.createTag(builder, (short) 1, version,
      (byte) 4, Frame.createFrame(builder,
        encodeBase(builder, image),
        encodeContainerFields(builder, image)));
  }

  private static int encodeTrackEntry(
    FlatBufferBuilder builder,
    Playable track)
  {
    if (track == null)
    {
      ContentApplication.assertFail();
      return 0;
    }

    // Title, url and artwork are written unconditionally and must be present. Artwork is stored in
    // its serialized string form.
    int headingOffset = builder.createString(track.getTitle());
    int urlOffset = builder.createString(track.getUrl());

    return Record2.createRecord(builder, headingOffset,
      builder.createString(track.getArtwork().serialize()),
      urlOffset, track.getLength());
  }
}

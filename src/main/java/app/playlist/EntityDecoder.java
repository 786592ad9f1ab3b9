/*
 * Rebuilds media objects from the FlatBuffers bytes that EntityEncoder writes. decode reads the
 * root Tag and switches on its one-byte flag, 1 to 6, to the decoder for that nested table.
 * Header-style kinds pass their Detail and Flag through decodeHeader and decodeInfo, then
 * fillCommon. List kinds pass their Detail and ItemList through decodeContainerInfo, then
 * fillList, and kind 6 also runs fillAudio. A step that finds a required part missing returns
 * null, and decode logs any exception thrown while reading and returns null.
 */
package app.playlist;

import app.ContentApplication;
import app.http.UriSpec;
import app.item.LocalItem;
import app.media.Browsable;
import app.media.Collection2;
import app.media.DeviceRecord;
import app.media.Item2;
import app.media.Listing;
import app.media.Metadata2;
import app.media.Session;
import media.format.AudioFormats;
import app.media2.ArtworkItem;
import app.media2.BaseMediaItem;
import app.media2.ContainerItem;
import app.media2.DeviceLookup;
import app.media2.FolderMediaItem;
import app.media2.LocalMediaItem;
import app.media2.ParentMediaItem;
import app.media2.PlayableMediaItem;
import app.media2.TranscodedResource;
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
import app.util.Logger2;

import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class EntityDecoder
{
  /**
   * Short value and weight of the most recently decoded root Tag. They are written only when
   * assertions are enabled and are shared by all callers.
   */
  public static short debugVersion;
  public static int debugCount;

  @SuppressWarnings("ProhibitedExceptionCaught")
  public static Listing decode(ByteBuffer input)
  {
    // Malformed input can make the FlatBuffers accessors or the ALL[] lookups in fillList throw.
    // Everything in this block is caught below, so callers only see null.
    try
    {
      Tag tag = Tag.getRootTag(input);
      if (ContentApplication.assertionsEnabled())
      {
        debugVersion = tag.getShortValue();
        debugCount = tag.getWeight();
      }

      // Flag values match the kinds EntityEncoder writes: 1 is the Link from encodeContainer, 2
      // the Branch from encodeLink, 3 the Wrapper from encodeFile, 4 the Frame from encodeImage, 5
      // the Holder from encodeTable and 6 the Group from encodeAudio.
      switch (tag.getFlag())
      {
        case 1:
          return decodeContainer((Link) tag.readNested(new Link()));
        case 2:
          return decodeFile((Branch) tag.readNested(new Branch()));
        case 3:
          return decodeLink((Wrapper) tag.readNested(new Wrapper()));
        case 4:
          return decodeImage((Frame) tag.readNested(new Frame()));
        case 5:
          return decodeList((Holder) tag.readNested(new Holder()));
        case 6:
          return decodeAudio((Group) tag.readNested(new Group()));
        default:
          break;
      }
    }
    catch (Exception e)
    {
      Logger2.error("a", e.toString());
      return null;
    }

    // Reached only for a flag outside 1 to 6.
    ContentApplication.assertFail();
    return null;
  }

  private static Session decodeAudio(Group value)
  {
    if (value == null)
    {
      ContentApplication.assertFail();
      return null;
    }

    // The Group's second and third children supply the Detail and the ItemList. If either is
    // missing, or the Detail is incomplete, the audio is dropped.
    ContainerInfo container = decodeContainerInfo(value.getSecondChild(),
      value.getThirdChild());
    if (container == null)
      return null;

    Record child = value.getFirstChild();
    if (child == null)
    {
      ContentApplication.assertFail();
      return null;
    }

    // Name and description come from the Detail. fillAudio then fills the artwork and children
    // first and the Record fields after.
    LocalMediaItem audio = new LocalMediaItem(container.info.kind,
      container.info.name, container.info.description);
    fillAudio(audio, container, child);

    return audio;
  }

  private static Browsable decodeContainer(Link value)
  {
    if (value == null)
    {
      ContentApplication.assertFail();
      return null;
    }

    // The Detail gives the name, index and description. The Flag gives the browse type, which
    // becomes the ContainerItem's kind.
    DecodedEntity entity = decodeHeader(value.getDetail(),
      value.getSourceFlag());
    if (entity == null)
      return null;

    ContainerItem container = new ContainerItem(entity.info.kind,
      entity.kind, entity.info.name, entity.info.index,
      entity.info.description);
    fillCommon(container, entity);

    return container;
  }

  private static Session decodeList(Holder value)
  {
    if (value == null)
    {
      ContentApplication.assertFail();
      return null;
    }

    // Unlike decodeAudio, a Holder needs no Record, so only the Detail and the ItemList are
    // checked.
    ContainerInfo container = decodeContainerInfo(value.getDetail(),
      value.getList());
    if (container == null)
      return null;

    ParentMediaItem list = new ParentMediaItem(container.info.kind,
      container.info.name, container.info.index, container.info.description);
    fillList(list, container);

    return list;
  }

  private static Browsable decodeFile(Branch value)
  {
    if (value == null)
    {
      ContentApplication.assertFail();
      return null;
    }

    DecodedEntity entity = decodeHeader(value.getMeta(), value.getLeaf());
    if (entity == null)
      return null;

    // A missing Counter drops the entity without an assertion. Its total becomes the LocalItem's
    // first constructor argument.
    Counter file = value.getCounter();
    if (file == null)
      return null;

    LocalItem fileItem = new LocalItem(file.getTotal(),
      entity.info.kind, entity.info.index, entity.info.description);
    fillCommon(fileItem, entity);

    return fileItem;
  }

  private static Metadata2 decodeLink(Wrapper value)
  {
    if (value == null)
    {
      ContentApplication.assertFail();
      return null;
    }

    DecodedEntity entity = decodeHeader(value.getMeta(), value.getLeaf());
    if (entity == null)
      return null;

    PlayableMediaItem link = new PlayableMediaItem(entity.info.kind,
      entity.info.name, entity.info.description);
    fillCommon(link, entity);

    // The Event is optional: without it, none of the four setters below are called.
    Event event = value.getEvent();
    if (event != null)
    {
      link.setPrimaryUri(event.getName());
      link.setSecondaryUri(event.getTitle());
      link.setTrackNumber(event.getPriority());
      link.setUpdated(event.getStamp());
    }

    return link;
  }

  private static Collection2 decodeImage(Frame value)
  {
    if (value == null)
    {
      ContentApplication.assertFail();
      return null;
    }

    // Frame stores the Detail as child B and the Flag as child A.
    DecodedEntity entity = decodeHeader(value.getChildB(),
      value.getChildA());
    if (entity == null)
      return null;

    FolderMediaItem folder = new FolderMediaItem(entity.info.kind,
      entity.info.name, entity.info.description);
    fillCommon(folder, entity);

    return folder;
  }

  private static DecodedEntity decodeHeader(
    Detail meta,
    Flag flag)
  {
    EntityInfo info = decodeInfo(meta);
    if (info == null)
      return null;
    // The count is the browse type ordinal written by encodeContainerFields. With, say, five
    // types, a count of 7 maps to index 4 and a count of -2 to index 0.
    int count = flag.getCount();
    Browsable.BrowseType[] list = Browsable.BrowseType.ALL;
    // Out-of-range values are clamped to the known browse types
    Browsable.BrowseType type =
      list[Math.max(0, Math.min(count, list.length - 1))];
    return new DecodedEntity(info, flag, type);
  }

  private static EntityInfo decodeInfo(Detail value)
  {
    if (value == null)
    {
      ContentApplication.assertFail();
      return null;
    }

    // The caption must parse through DeviceLookup.parse and the label must be present. If either
    // fails, the whole entity is rejected.
    DeviceLookup kind = DeviceLookup.parse(value.getCaption());
    if (kind == null)
    {
      ContentApplication.assertFail();
      return null;
    }

    String name = value.getLabel();
    if (name == null)
    {
      ContentApplication.assertFail();
      return null;
    }

    String description = value.getSubtitle();
    // A missing subtitle is tolerated: after the assertion it is replaced by "?", so the entity
    // still decodes.
    if (description == null)
    {
      ContentApplication.assertFail();
      description = "?";
    }

    // The Detail itself is kept as the source so that fillBase can copy its remaining fields
    // later.
    return new EntityInfo(value, kind, name, value.getCode(), description);
  }

  private static ContainerInfo decodeContainerInfo(
    Detail meta,
    ItemList container)
  {
    // Both parts are required before the Detail is examined.
    if (meta == null || container == null)
    {
      ContentApplication.assertFail();
      return null;
    }

    EntityInfo info = decodeInfo(meta);
    if (info == null)
      return null;

    return new ContainerInfo(info, container);
  }

  private static void fillAudio(
    LocalMediaItem audio,
    ContainerInfo container,
    Record meta)
  {
    // Artwork and children are filled from the ItemList before the Record's scalar and text fields
    // are copied.
    fillList(audio, container);
    audio.setTimestamp(meta.getBase());
    audio.setTimestamp2(meta.getSerial());
    audio.setArtistName(meta.getSummary());
    audio.setAlbumName(meta.getCode());
    audio.setGenre(meta.getLabel());
    audio.setCoverUrl(meta.getTitle());

    // A ready record without a sub type gets sub type 1
    byte kind = meta.getKind();
    // For example, ready with kind 0 gives 1, ready with kind 3 keeps 3, and not ready with kind 0
    // keeps 0.
    audio.setSubType(meta.isReady() && kind == 0
      ? (byte) 1
      : kind);
    audio.setAlbumId(meta.getStamp());
    audio.setArtistId(meta.getExpiry());
  }

  private static void fillCommon(
    ContainerItem container,
    DecodedEntity entity)
  {
    // The Flag's active bit and name become the expanded state and the second parent path, and
    // then the Detail's shared fields follow.
    container.setExpanded(entity.entity.isActive());
    container.setParentPath2(entity.entity.getName());
    fillBase(container, entity.info.source);
  }

  private static void fillBase(
    BaseMediaItem container,
    Detail info)
  {
    // Copies the Detail's optional fields. The three artwork strings go through UriSpec.parse.
    container.setSubtitle(info.getHeading());
    container.setComposer(info.getSymbol());
    container.setArtSmallUri(UriSpec.parse(info.getMarker()));
    container.setArtRemoteSmallUri(UriSpec.parse(info.getSuffix()));
    container.setArtLargeUri(UriSpec.parse(info.getPrefix()));
    container.setDirty(info.isVisible());
    container.setParentPath(info.getHint());
    container.setDescription(info.getUnits());
    container.setExtraInfo(info.getNote());
  }

  private static void fillList(
    ParentMediaItem list,
    ContainerInfo container)
  {
    fillBase(list, container.info.source);

    // Artwork entries go into the listener list. Null slots, which the encoder writes as empty
    // entries, are skipped without notice, as are entries lacking an id, quality or URI.
    int len = container.container.getValueLength();
    for (int idx = 0; idx < len; idx++)
    {
      Nested list3 = container.container.getValueAt(idx);
      if (list3 == null)
        continue;
      Record2 item = list3.getChild();
      if (item == null)
        continue;
      String id = item.getTitle();
      String quality = item.getLabel();
      UriSpec uri = UriSpec.parse(item.getSummary());
      if (id == null || quality == null || uri == null)
        continue;

      // Size comes from the Record2 timestamp field. Artwork is appended to the existing listeners
      // rather than replacing them.
      ArtworkItem art = new ArtworkItem(uri, id, quality);
      art.setSize(item.getTimestamp());
      list.getListeners().add(art);
    }

    // Children are gathered into a fresh list that replaces the item's children at the end, so
    // skipped entries shift later positions down.
    CopyOnWriteArrayList<Item2> listeners =
      new CopyOnWriteArrayList<>();
    len = container.container.getItemLength();
    for (int idx = 0; idx < len; idx++)
    {
      Container2 wrapper = container.container.getItemAt(idx);
      if (wrapper == null)
        continue;

      Record2 item = wrapper.getSecondItem();
      Config config = wrapper.getFirstItem();
      if (item == null || config == null)
        continue;
      String title = item.getTitle();
      UriSpec uri = UriSpec.parse(item.getSummary());
      // Each Config number indexes an enum ALL table. A value past the table's end throws, and
      // decode then returns null for the whole entity. These lookups run before the title and URI
      // check, so even a child that is later skipped must carry valid numbers.
      Item2.LoadState loadState =
        Item2.LoadState.ALL[config.getMode()];
      AudioFormats.FileFormat fileFormat =
        AudioFormats.FileFormat.ALL[config.getLevel()];
      AudioFormats.Codec codec =
        AudioFormats.Codec.ALL[config.getRange()];
      AudioFormats.BitDepth bitDepth =
        AudioFormats.BitDepth.ALL[config.getOffset()];
      AudioFormats.SampleRate sampleRate =
        AudioFormats.SampleRate.ALL[config.getWidth()];
      if (title == null || uri == null)
        continue;

      TranscodedResource audio = new TranscodedResource(uri, title);
      audio.setSize(item.getTimestamp());
      audio.setMediaState(loadState);
      audio.setCodec(fileFormat);
      audio.setEncoding(codec);
      audio.setState(bitDepth);
      audio.setQuality(sampleRate);
      audio.setPriority(config.getDepth());
      audio.setReplayGain(config.isEnabled());
      audio.setAlbum(config.getName());
      audio.setBitRate(config.getScale());
      // && binds tighter than ||, so MP3 with any codec, or MP4 with AAC, overrides the stored
      // load state with PARTIAL.
      if (fileFormat == AudioFormats.FileFormat.MP3 ||
          fileFormat == AudioFormats.FileFormat.MP4 &&
          codec == AudioFormats.Codec.AAC)
        audio.setMediaState(Item2.LoadState.PARTIAL);

      listeners.add(audio);
    }

    list.setChildren(listeners);
  }

  //region Inner classes
  private static class DecodedEntity
  {
    /**
     * Holds the header data plus the raw Flag, which is kept so fillCommon can read its active bit
     * and name, and the clamped browse type.
     */
    EntityInfo info;
    Flag entity;
    Browsable.BrowseType kind;

    public DecodedEntity(
      EntityInfo info,
      Flag entity,
      Browsable.BrowseType kind)
    {
      this.info = info;
      this.entity = entity;
      this.kind = kind;
    }
  }

  private static class EntityInfo
  {
    /**
     * Result of decodeInfo. source keeps the Detail for fillBase, and index comes from the
     * Detail's code.
     */
    Detail source;
    DeviceRecord kind;
    String name;
    int index;
    String description;

    public EntityInfo(
      Detail source,
      DeviceRecord kind,
      String name,
      int index,
      String description)
    {
      this.source = source;
      this.kind = kind;
      this.name = name;
      this.index = index;
      this.description = description;
    }
  }

  private static class ContainerInfo
  {
    /**
     * Pairs the decoded header data with the still-undecoded ItemList that fillList walks.
     */
    EntityInfo info;
    ItemList container;

    public ContainerInfo(EntityInfo info, ItemList container)
    {
      this.info = info;
      this.container = container;
    }
  }
  //endregion
}

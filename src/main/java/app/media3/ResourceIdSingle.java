/*
 * Re-exports one view id from the generated R class.
 */
package app.media3;

public abstract class ResourceIdSingle
{
    public static final int RESOURCE_ID = R.id.text;
}

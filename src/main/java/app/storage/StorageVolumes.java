package app.storage;

import android.os.storage.StorageManager;

import app.ContentApplication;

import java.lang.reflect.Method;

/**
 * Looks up user-facing storage volume descriptions through hidden StorageManager methods.
 */
public abstract class StorageVolumes {
    /**
     * This method is entirely implemented by using reflection functionality
     *
     * @param uuid is {@link String} that represents UUID (storage volume id);
     * @return trimmed {@link String} that describes storage volume, or null if it could not be resolved
     */
    public static String describeVolume(String uuid) {
        // Stays null on every failure path and is trimmed only at the return.
        String result;

        // Catching Throwable turns every failure into null. That covers a null uuid, missing
        // classes or methods, refused access, exceptions thrown inside the invoked methods
        // (wrapped in InvocationTargetException) and a non-String result.
        try {
            StorageManager storageManager = null;

            // Context.getSystemService(Class) needs API level 23 or later. A null result means no
            // description.
            storageManager = ContentApplication.getAppContext().getSystemService(StorageManager.class);
            if (storageManager == null) {
                return null;
            }

            // getDeclaredMethod searches only the runtime class itself, not its superclasses.
            // uuid.getClass() throws NullPointerException when uuid is null.
            Class<?> storageManagerClass = storageManager.getClass();
            // returns an android.os.storage.VolumeInfo
            Method findVolumeByUuid = storageManagerClass.getDeclaredMethod("findVolumeByUuid", uuid.getClass());

            // The hidden methods are not accessible without this. Any refusal lands in the catch.
            findVolumeByUuid.setAccessible(true);
            // volumeInfo is not checked for null before it is passed to the second call.
            Object volumeInfo = findVolumeByUuid.invoke(storageManager, uuid);

            // Throws ClassNotFoundException if the class is absent, which yields null.
            final Class<?> volumeInfoClass = Class.forName("android.os.storage.VolumeInfo");

            // returns a java.lang.String
            final Method getBestVolumeDescription = storageManager.getClass().getDeclaredMethod("getBestVolumeDescription", volumeInfoClass);

            getBestVolumeDescription.setAccessible(true);

            result = (String) getBestVolumeDescription.invoke(storageManager, volumeInfo);
        } catch (Throwable t) {
            // any reflection failure yields no description
            result = null;
        }

        // Example: "  USB drive " becomes "USB drive".
        return (result != null) ? result.trim() : result;
    }
}

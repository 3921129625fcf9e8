/*
 * Holds the app's MAPS_RECEIVE permission string as a constant.
 */
package sk.solnodor.semaforyba;

public final class Manifest
{
    public static final class permission
    {
        public final static String MAPS_RECEIVE = "sk.solnodor.semaforyba.permission.MAPS_RECEIVE";
    }
}

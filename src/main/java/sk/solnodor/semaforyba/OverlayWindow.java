package sk.solnodor.semaforyba;

/** Only the type of an unused field in MainService. */
public class OverlayWindow {
}

package app.bluetooth.scan;

/**
 * Marker interface for scan callbacks: {@link BaseLeScanCallback} before
 * {@link android.os.Build.VERSION_CODES#LOLLIPOP} and {@link BaseScanCallback} from then on.
 */
public interface ScanReceiver {

}

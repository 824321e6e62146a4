/*
 * Defines an Android activity that takes all its behavior from FlutterActivity, adding nothing.
 */
package gr.galrilix.harmonia

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()

package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.example.uhf_bt.MainActivity;
import com.example.uhf_bt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * STAND-IN host, not the device: starts the app the way its launcher does, in Robolectric, with a
 * StandInReader attached over Bluetooth LE at the address the intent names. Run it with
 * mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 * It prints what the settings screen shows and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    public static final String ADDRESS = "00:11:22:33:AA:BB";

    /**
     * Starts MainActivity connected to the reader attached at ADDRESS and returns once the screen
     * has read the reader.
     */
    public static MainActivity start(StandInReader reader) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("address", ADDRESS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Spinner power = activity.findViewById(R.id.spPower);
        for (int i = 0; i < 500 && !String.valueOf(reader.power).equals(power.getSelectedItem()); i++) {
            Thread.sleep(10);
            idle();
        }
        return activity;
    }

    /** Runs what the app has posted to its main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        StandInReader reader = new StandInReader();
        reader.frequencyMode = 4;
        reader.power = 26;
        reader.cw = 1;
        StandInBle.attach(reader, ADDRESS);
        MainActivity activity = start(reader);
        System.out.println("Region:          " + ((Spinner) activity.findViewById(R.id.SpinnerMode)).getSelectedItem());
        System.out.println("Output power:    " + ((Spinner) activity.findViewById(R.id.spPower)).getSelectedItem() + " dBm");
        System.out.println("Protocol:        " + ((Spinner) activity.findViewById(R.id.spProtocol)).getSelectedItem());
        System.out.println("Continuous wave: " + (((CheckBox) activity.findViewById(R.id.cbContinuousWave)).isChecked() ? "on" : "off"));
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
    }
}

package host;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordalin.application.AppTestCase;
import com.lordalin.application.MainActivity;
import com.lordalin.application.NetService;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

/**
 * STAND-IN for the Android device: starts the app from its launcher under Robolectric, with the
 * desktop stand-in (peer.DesktopPeer) paired and on the network, and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTestCase
{
	@Test
	public void start() throws Exception
	{
		startPeer(true);
		MainActivity launcher = open(MainActivity.class);
		await("the desktop connects", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return !NetService.getConnectedDevices().isEmpty();
			}
		});
		System.out.println("Screen: " + launcher.getTitle());
		ViewGroup buttons = (ViewGroup) launcher.findViewById(android.R.id.content);
		print((ViewGroup) buttons.getChildAt(0));
		System.out.println("Opened on first launch: " + Shadows.shadowOf(launcher).getNextStartedActivity().getComponent().getShortClassName());
		System.out.println("Connected devices: " + NetService.getConnectedDevices());
	}

	private void print(ViewGroup group)
	{
		for (int i = 0; i < group.getChildCount(); i++)
		{
			View view = group.getChildAt(i);
			if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
			{
				System.out.println("  [" + ((TextView) view).getText() + "]");
			}
		}
	}
}

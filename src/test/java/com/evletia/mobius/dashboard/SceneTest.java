/*
 * Robolectric tests that drive the scene screens and then check the bytes the Device objects hold
 * in their scene attributes. Each test builds devices with scenes, opens the tank and reaches a
 * scene page through the dashboard's scene sheet or the scenes menu. It clicks as a user would and
 * waits until CurrentScene, ConfiguredScenes or LiveDemoScene change, because requests reach the
 * devices asynchronously. running and demo decode the running scene and the live demo scene from
 * those attributes.
 */
package com.evletia.mobius.dashboard;

import static com.c2.comm.M.C2Attribute.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.M;
import com.c2.comm.model.Scene;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.DosePrimitive;
import com.c2.comm.model.schedule.PumpPrimitive;
import com.c2.comm.utilities.ByteUtilities;
import com.evletia.mobius.R;
import com.evletia.mobius.liveDemo.LiveDemoActivity;
import com.evletia.mobius.scenes.EditSceneFragment;
import com.evletia.mobius.scenes.SceneIconFragment;
import com.evletia.mobius.scenes.SceneListFragment;
import com.evletia.mobius.scenes.SceneSheetDialog;
import com.evletia.mobius.vitals.TankFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import stubs.device.Device;
import stubs.device.Devices;

/** Scenes: run from the dashboard, listed and edited, and the live demo. */
public class SceneTest extends Screens {
    /** The running scene's id and the seconds it was given, as the device holds them. */
    static short[] running(Device d) {
        // Reads only the first value of the attribute: bytes 0 to 1 and bytes 2 to 3. Anything
        // from byte 4 on is ignored.
        byte[] b = d.get(CurrentScene)[0];
        return new short[]{ByteUtilities.getShort(Arrays.copyOfRange(b, 0, 2)), ByteUtilities.getShort(Arrays.copyOfRange(b, 2, 4))};
    }

    @Test
    public void triggerAScene_addTime_andEndIt() throws Exception {
        // A light holding two configured scenes, All On given 60 and Feed given 600.
        Device light = light("RXR000000001", scene(M.SceneID.AllOn, "All On", 60), scene(M.SceneID.FeedMode, "Feed", 600));
        TankFragment tank = openTank(light);
        DashboardFragment dashboard = loaded(tank);
        assertTrue(tank.getView().findViewById(R.id.sceneButton).performClick());
        // Runs the work the click posted, so the scene sheet exists before find looks for it.
        idle();
        SceneSheetDialog sheet = find(tank.getActivity(), SceneSheetDialog.class);
        assertTrue(item(sheet.getDialog().findViewById(R.id.sceneView), "All On").performClick());
        // The scene has started once the id in the device's CurrentScene equals AllOn's value.
        waitFor("the scene to run", () -> running(light)[0] == M.SceneID.AllOn.getValue(), 5000);

        ViewGroup active = dashboard.sceneView;
        // A long press on the running scene's item opens the choice of extra time.
        assertTrue(item(active, "All On").performLongClick());
        tap(R.id.fiveMinutes);
        // Five minutes is 300 s. The check accepts 301 to 360, allowing up to a minute beyond the
        // five added.
        waitFor("five more minutes", () -> running(light)[1] > 300 && running(light)[1] <= 360, 5000);

        // A plain click on the running scene ends it; an id of 0 on the device means no scene
        // runs.
        assertTrue(item(active, "All On").performClick());
        waitFor("the scene to end", () -> running(light)[0] == 0, 5000);
    }

    @Test
    public void listScenes_renameOne_andGiveItAnIcon() throws Exception {
        Device light = light("RXR000000001", scene(M.SceneID.AllOn, "All On", 60), scene(M.SceneID.FeedMode, "Feed", 600));
        TankFragment tank = openTank(light);
        loaded(tank);
        menu(tank, R.id.action_scenes);
        row(page(tank, SceneListFragment.class), "Feed");
        EditSceneFragment edit = page(tank, EditSceneFragment.class);
        row(edit, app.getString(R.string.name));
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.name)).setText("Fish food");
        assertTrue(name.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        // The second value of ConfiguredScenes holds Feed, the second scene given to the light. It
        // is parsed as a VisualV1 scene to read the name.
        waitFor("the new name on the light", () -> "Fish food".equals(new Scene(1, M.PrimitiveType.VisualV1, light.get(ConfiguredScenes)[1]).name), 10000);

        row(edit, app.getString(R.string.icon));
        GridView icons = page(tank, SceneIconFragment.class).getView().findViewById(R.id.grid);
        waitFor("the icons", () -> icons.getChildCount() > 1, 5000);
        // Picking an icon leads back to the same edit page, which the next line checks.
        assertTrue(icons.performItemClick(icons.getChildAt(1), 1, 1));
        assertEquals(edit, page(tank, EditSceneFragment.class));
        // The icon is stored in the selected tank's scene images, not on the light.
        // scene(FeedMode, "", 0) only supplies Feed's id for that lookup.
        assertEquals("scene_disco", scene(M.SceneID.FeedMode, "", 0).image(TankList.list(app).getSelectedTank().getSceneImages()));

        row(edit, M.PrimitiveType.VisualV1.string(app));
        // The VisualV1 row opens the live demo screen to edit the lights' part of the scene.
        LiveDemoActivity group = next(LiveDemoActivity.class);
        ((SeekBar) group.findViewById(R.id.brightnessSlider)).setProgress(300);
        shadowOf(group).clickMenuItem(R.id.action_save);
        // Saving writes brightness 300 into Feed's entry on the light, after which the demo screen
        // finishes.
        waitFor("the lights' part of the scene on the light", () -> new Scene(1, M.PrimitiveType.VisualV1, light.get(ConfiguredScenes)[1])
                .getLightPrimitive().get(M.VisualID.Brightness) == 300, 10000);
        waitFor("the demo to close once saved", group::isFinishing, 5000);
    }

    @Test
    public void aSceneShorterThanTenSecondsIsRefused() throws Exception {
        Device light = light("RXR000000001", scene(M.SceneID.AllOn, "All On", 60));
        TankFragment tank = openTank(light);
        loaded(tank);
        menu(tank, R.id.action_scenes);
        row(page(tank, SceneListFragment.class), "All On");
        row(page(tank, EditSceneFragment.class), app.getString(R.string.duration));
        Dialog duration = ShadowDialog.getLatestDialog();
        ((EditText) duration.findViewById(R.id.field)).setText("5");
        tap(R.id.set_button);
        // A value of 5 shows duration_too_small in the dialog's own error label instead of closing
        // it.
        assertEquals(app.getString(R.string.duration_too_small), ((TextView) duration.findViewById(R.id.errorLabel)).getText().toString());
        ((EditText) duration.findViewById(R.id.field)).setText("0");
        tap(R.id.set_button);
        // After 0 is entered, the test expects the light's first configured scene to carry a
        // timeout of 50.
        waitFor("50 s on the light", () -> new Scene(0, M.PrimitiveType.VisualV1, light.get(ConfiguredScenes)[0]).timeout == 50, 10000);
    }

    /** The demo scene of the type that the device last received (a group's broadcast reaches every member). */
    static Scene demo(Device d, M.PrimitiveType type) {
        byte[] b = d.get(LiveDemoScene)[0];
        // Byte 0 holds the primitive type. If it differs from the one asked for, an empty scene of
        // that type is returned; otherwise the scene body starts at byte 4.
        return b[0] != type.getValue() ? new Scene(0, type) : new Scene(0, type, Arrays.copyOfRange(b, 4, b.length));
    }

    @Test
    public void liveDemoPagesSendTheirSceneToTheDevices() throws Exception {
        // A light, a doser given a DosePrimitive scene and a pump given a constant-speed AlpacaV1
        // scene, joined by openMesh into one tank.
        Device light = light("RXR000000001"), doser = scenes(Devices.add(M.Model.DosingPump, "DOS000000001"), new DosePrimitive()),
                pump = scenes(Devices.add(M.Model.Alpaca2, "ALP000000001"), new PumpPrimitive(M.PrimitiveType.AlpacaV1, M.PumpMode.ConstantSpeed));
        TankFragment tank = openMesh(light, doser, pump);
        loaded(tank);
        assertTrue(tank.getView().findViewById(R.id.sceneButton).performClick());
        idle();
        // The live demo is one of the items in the scene sheet, found by its label.
        assertTrue(item(find(tank.getActivity(), SceneSheetDialog.class).getDialog().findViewById(R.id.sceneView), app.getString(R.string.live_demo)).performClick());
        LiveDemoActivity a = next(LiveDemoActivity.class);
        // Wider than tall, the colour sliders stand side by side, and scroll sideways to the last.
        waitFor("the sliders to scroll sideways", () -> ((ViewGroup) a.findViewById(R.id.sliders)).getChildAt(0).canScrollHorizontally(1), 5000);
        ((SeekBar) a.findViewById(R.id.brightnessSlider)).setProgress(500);
        // The brightness slider's value reaches the light as a VisualV1 demo scene.
        waitFor("the light to show the demo", () -> demo(light, M.PrimitiveType.VisualV1).getLightPrimitive().get(M.VisualID.Brightness) == 500, 5000);

        RecyclerView groups = a.findViewById(R.id.groupCollectionView);
        // Adapter position 1 selects the second group; idle lets its page appear before
        // nothingButton is looked up.
        assertTrue(groups.findViewHolderForAdapterPosition(1).itemView.performClick());
        idle();
        a.findViewById(R.id.nothingButton).performClick();
        waitFor("the doser to show the demo", () -> demo(doser, M.PrimitiveType.DoseV1).getDosePrimitive().has((byte) 2), 5000);

        assertTrue(groups.findViewHolderForAdapterPosition(2).itemView.performClick());
        View[] direction = new View[1];
        // The switch must be shown and laid out with a width before it can receive a touch.
        waitFor("the flow page", () -> (direction[0] = a.findViewById(R.id.direction_switch)) != null && direction[0].isShown() && direction[0].getWidth() > 0, 5000);
        long t = SystemClock.uptimeMillis();
        // A down event, then an up 50 ms later, both at point (2, 2) inside the switch, dispatched
        // as touch events so the view handles them as a tap.
        direction[0].dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        direction[0].dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2, 2, 0));
        // The size check excludes the empty scene that demo returns before any AlpacaV1 demo
        // arrives; only after it is reverse read.
        waitFor("the pump to show the demo", () -> demo(pump, M.PrimitiveType.AlpacaV1).primitiveData.size() > 0 && demo(pump, M.PrimitiveType.AlpacaV1).getPumpPrimitive().getReverse(), 5000);
    }
}

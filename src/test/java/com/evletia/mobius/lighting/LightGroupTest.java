/*
 * Groups two lights in one tank by dragging on the group page's grid, then names the group that
 * results. A second light is placed in its own sub-group through its GroupBitmap. drag() then
 * feeds the grid's ItemTouchHelper callback directly, rather than sending touches. The test checks
 * that the app model and both stubs agree on the group. It then renames the group through the
 * header's name dialog and reads the name back from the tank.
 */
package com.evletia.mobius.lighting;

import static com.c2.comm.M.C2Attribute.GroupBitmap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.lighting.groups.LightGroupFragment;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;

import stubs.device.Device;

/** Lights grouped in the tank: a light dragged into another's group, and the group named. */
public class LightGroupTest extends Lights {
    /** Drags the item at one position of the grid onto the item at another, as the grid's drag helper reports a drag. */
    static void drag(RecyclerView grid, int from, int to) throws Exception {
        // attachToRecyclerView adds the ItemTouchHelper as an item decoration; this lookup assumes
        // it is the grid's first one.
        ItemTouchHelper helper = (ItemTouchHelper) grid.getItemDecorationAt(0);
        // The callback is private, so it is read by reflection in order to call the drag steps
        // without gestures.
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) f.get(helper);
        // Both positions must be laid out on screen, or findViewHolderForAdapterPosition returns
        // null.
        RecyclerView.ViewHolder held = grid.findViewHolderForAdapterPosition(from);
        drag.onSelectedChanged(held, ItemTouchHelper.ACTION_STATE_DRAG);
        drag.onMove(grid, held, grid.findViewHolderForAdapterPosition(to));
        // The main looper is idled after the move and again after clearView, so the grid processes
        // each step before the next.
        shadowOf(Looper.getMainLooper()).idle();
        drag.clearView(grid, held);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLightDraggedOntoAnotherJoinsItsGroupWhichGetsAName() throws Exception {
        Device a = light(M.Model.RadionXR30wG4, "AIQ000000002"), b = light(M.Model.RadionXR30wG4, "AIQ000000003");
        // Arrays.copyOf pads the bitmap with zeros to 8 bytes, so that byte 7 exists.
        b.set(GroupBitmap, Arrays.copyOf(b.get(GroupBitmap)[0], 8));
        b.get(GroupBitmap)[0][7] = 0x20; // sub-group 62
        menu(open(a, b), R.id.action_group);
        LightGroupFragment groups = page(LightGroupFragment.class);
        RecyclerView grid = groups.requireView().findViewById(android.R.id.list);
        // Waits for at least six cells, so that both groups' headers and lights are bound before
        // their positions are used.
        waitFor("both groups", () -> grid.getChildCount() >= 6, 5000);
        for (int i = 0; i < grid.getChildCount(); i++)
            for (int control : new int[]{R.id.addBackground, R.id.deleteButton, R.id.doneButton, R.id.cowboyInstructions, R.id.cowboyLink})
                if (grid.getChildAt(i).findViewById(R.id.deviceImageView) != null) // a device cell, not a group's header
                    assertEquals(View.GONE, grid.getChildAt(i).findViewById(control).getVisibility());
        drag(grid, 4, 1); // the second group's light onto the first group's light
        List<TDevice> lights = TankList.list(app).getSelectedTank().devices;
        // The wait ends when the second light's group mask equals the first's in the app model;
        // then the stubs' bitmaps are compared.
        waitFor("the light moved", () -> lights.get(1).groupMask.equals(lights.get(0).groupMask), 20000);
        assertArrayEquals(a.get(GroupBitmap)[0], b.get(GroupBitmap)[0]);

        // A group header that still shows the default lighting name opens the name_dialog when
        // tapped.
        tap(grid, app.getString(R.string.lighting));
        DialogFragment name = (DialogFragment) groups.getChildFragmentManager().findFragmentByTag("name_dialog");
        AlertDialog dialog = (AlertDialog) name.requireDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText("Reef lights");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tap(grid, "Reef lights");
        // The tank's name for the group formed by these devices must be the entered name.
        assertEquals("Reef lights", TankList.list(app).getSelectedTank().getGroupName(lights));
    }
}

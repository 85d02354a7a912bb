/*
 * Signs in and opens the refer-a-friend screen, then checks the referral code it shows. It also
 * checks the share chooser that the button beside the code starts, and the copy to the clipboard
 * made by a tap on the code.
 */
package com.elsarix.lamjingbacab.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elsarix.lamjingbacab.AppTestCase;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.views.ReferFriends.ReferFriendActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Refer a friend. */
public class ReferFriendTest extends AppTestCase {

    @Test
    public void referralCodeIsShownSharedAndCopied() throws Exception {
        signIn("asha", "asha123");
        ReferFriendActivity screen = Robolectric.buildActivity(ReferFriendActivity.class).setup().get();
        TextView code = screen.findViewById(R.id.refrelCodeTv);
        assertEquals("ASHA50", code.getText().toString());

        // The share button is not looked up by id; it is taken as the last child of the box that
        // holds the code.
        ViewGroup box = (ViewGroup) code.getParent();
        box.getChildAt(box.getChildCount() - 1).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The share is wrapped in a chooser, so the SEND intent is read from the chooser's
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Join me on Cab Passenger! Use my referral code ASHA50."));

        // A tap on the code itself copies it to the clipboard and confirms with a toast.
        code.performClick();
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        assertEquals("ASHA50", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(screen.getString(R.string.refer_code_copied_to_clipborad), ShadowToast.getTextOfLatestToast());
    }
}

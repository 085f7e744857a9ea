package com.telbevio.bx11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoxActivityTest {
    @Test
    public void startsAndRefusesWrongOwnerAccount() {
        BoxActivity activity = Robolectric.buildActivity(BoxActivity.class).setup().get();
        activity.account.setText("u100002");
        activity.password.setText("secret");
        activity.signIn();
        assertNull(activity.store);
        assertEquals("Expected owner account", activity.status.getText().toString());
        activity.account.setText("u100001");
        activity.signIn();
        assertEquals("u100001", activity.store.account);
    }
}

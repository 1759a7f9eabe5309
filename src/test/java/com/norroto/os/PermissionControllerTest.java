package com.norroto.os;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.IInterface;

import br.com.ixvebex.textbook.os.IPermissionController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A checkPermission call goes through Stub.asInterface's Proxy and the Binder to the service and back. */
@RunWith(RobolectricTestRunner.class)
public class PermissionControllerTest {

    @Test
    public void checkPermissionCrossesTheBinder() throws Exception {
        // Stands in for the host's service, seen from another process: the binder gives no local interface.
        IPermissionController.Stub service = new IPermissionController.Stub() {
            @Override
            public boolean checkPermission(String permission, int pid, int uid) {
                return "android.permission.CAMERA".equals(permission) && pid == 4120 && uid == 10087;
            }

            @Override
            public IInterface queryLocalInterface(String descriptor) {
                // Returning null makes asInterface wrap the binder in its Proxy, so each call is
                // marshalled through transact as it would be across processes.
                return null;
            }
        };

        IPermissionController controller = IPermissionController.Stub.asInterface(service);
        // A different object shows that the Proxy was returned, not the stub itself.
        assertNotSame(service, controller);
        assertTrue(controller.checkPermission("android.permission.CAMERA", 4120, 10087));
        // Swapping pid and uid must give false, which checks that the arguments keep their order
        // through the binder.
        assertFalse(controller.checkPermission("android.permission.CAMERA", 10087, 4120));
    }
}

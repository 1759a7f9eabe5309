/*
 * Binder IPC contract for one query: whether a given pid and uid hold a named permission, answered
 * as a boolean. Stub.asInterface returns the in-process object when one is registered, and
 * otherwise wraps the binder in Proxy. Proxy writes the string and two ints into a parcel, and
 * Stub.onTransact reads them back in the same order, then replies with an exception marker
 * followed by 1 or 0. A process-wide default implementation, settable once, answers when the
 * remote side does not handle the call.
 */
package br.com.ixvebex.textbook.os;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPermissionController extends IInterface
{
    public static abstract class Stub extends Binder implements IPermissionController
    {
        /**
         * Proxy writes this as the interface token and enforceInterface checks it on receipt, so
         * both ends must use the same string.
         */
        private static final String DESCRIPTOR = "br.com.ixvebex.textbook.os.IPermissionController";
        /**
         * FIRST_CALL_TRANSACTION is the first code open to user methods; any added method needs a
         * distinct code after it.
         */
        static final int TRANSACTION_checkPermission = FIRST_CALL_TRANSACTION;

        public Stub()
        {
            super();
            attachInterface(this, DESCRIPTOR);
        }

        public static IPermissionController asInterface(IBinder iBinder)
        {
            if (iBinder == null)
            {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // Non-null only in the process where attachInterface registered this descriptor, so
            // same-process callers skip parceling.
            if (queryLocalInterface != null && queryLocalInterface instanceof IPermissionController)
            {
                return (IPermissionController)queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        public static boolean setDefaultImpl(IPermissionController iPermissionController)
        {
            // Only the first non-null implementation is kept; later calls return false and leave
            // it unchanged.
            if (Stub.Proxy.sDefaultImpl == null && iPermissionController != null)
            {
                Proxy.sDefaultImpl = iPermissionController;
                return true;
            }
            return false;
        }

        public static IPermissionController getDefaultImpl()
        {
            return Proxy.sDefaultImpl;
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                // Answers a descriptor query without enforceInterface, since no token is sent for
                // it.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_checkPermission:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the two readInt calls yield pid
                    // then uid, matching Proxy's write order.
                    final boolean checkPermission = this.checkPermission(data.readString(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(checkPermission ? 1 : 0);
                    return true;
                }
                default:
                {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IPermissionController
        {
            public static IPermissionController sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder mRemote)
            {
                this.mRemote = mRemote;
            }

            public IBinder asBinder()
            {
                return this.mRemote;
            }

            public boolean checkPermission(final String permission, final int pid, final int uid) throws RemoteException
            {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(permission);
                    data.writeInt(pid);
                    data.writeInt(uid);
                    // transact returns false when the code went unhandled; only then, and only
                    // with a default set, the call runs locally.
                    if (!this.mRemote.transact(Stub.TRANSACTION_checkPermission, data, reply, 0) && Stub.getDefaultImpl() != null)
                    {
                        return Stub.getDefaultImpl().checkPermission(permission, pid, uid);
                    }
                    // Rethrows any exception the remote side wrote before the boolean is read.
                    reply.readException();
                    return reply.readInt() != 0;
                }
                finally
                {
                    // The finally block recycles both parcels on every path, including the early
                    // return through the default.
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
        }
    }

    boolean checkPermission(String permission, int pid, int uid) throws RemoteException;

    public static class Default implements IPermissionController
    {
        public IBinder asBinder()
        {
            return null;
        }

        public boolean checkPermission(final String permission, final int pid, final int uid) throws RemoteException
        {
            // Denies every permission check.
            return false;
        }
    }
}

package br.com.ixvebex.textbook.os;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract for asking whether a permission holds for a String plus two ints. Stub is the
 * receiving side and Proxy is the calling side; both must use the same descriptor and transaction
 * code.
 */
public interface IPermissionController extends IInterface
{
    public static abstract class Stub extends Binder implements IPermissionController
    {
        private static final String DESCRIPTOR = "br.com.ixvebex.textbook.os.IPermissionController";
        static final int TRANSACTION_checkPermission = 1;

        public Stub()
        {
            super();
            attachInterface(this, "br.com.ixvebex.textbook.os.IPermissionController");
        }

        /**
         * Returns null for a null binder. An in-process Stub is returned as itself, so its calls
         * skip parceling; any other binder is wrapped in a Proxy.
         */
        public static IPermissionController asInterface(IBinder iBinder)
        {
            if (iBinder == null)
            {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("br.com.ixvebex.textbook.os.IPermissionController");
            if (queryLocalInterface != null && queryLocalInterface instanceof IPermissionController)
            {
                return (IPermissionController)queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        /**
         * The fallback can be set only once, and only to a non-null value; later calls return
         * false and leave the first one in place.
         */
        public static boolean setDefaultImpl(IPermissionController iPermissionController)
        {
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

        public boolean onTransact(int n, Parcel parcel, Parcel parcel2, int n2) throws RemoteException
        {
            switch (n)
            {
                case INTERFACE_TRANSACTION:
                {
                    parcel2.writeString("br.com.ixvebex.textbook.os.IPermissionController");
                    return true;
                }
                case TRANSACTION_checkPermission:
                {
                    // Rejects a request whose interface token differs from this descriptor. The
                    // reads that follow must match the Proxy's write order: string, int, int.
                    parcel.enforceInterface("br.com.ixvebex.textbook.os.IPermissionController");
                    final boolean checkPermission = this.checkPermission(parcel.readString(), parcel.readInt(), parcel.readInt());
                    parcel2.writeNoException();
                    // The reply is a no-exception marker, then 1 for true or 0 for false;
                    // Proxy.checkPermission reads them back in that order.
                    parcel2.writeInt((int)(checkPermission ? 1 : 0));
                    return true;
                }
                default:
                {
                    return super.onTransact(n, parcel, parcel2, n2);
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

            public boolean checkPermission(final String s, final int i, final int j) throws RemoteException
            {
                final Parcel obtain = Parcel.obtain();
                final Parcel obtain2 = Parcel.obtain();
                try
                {
                    obtain.writeInterfaceToken("br.com.ixvebex.textbook.os.IPermissionController");
                    obtain.writeString(s);
                    obtain.writeInt(i);
                    obtain.writeInt(j);
                    // transact returns false when the remote side does not handle this code. Only
                    // then, and only if a default impl was registered, is the call answered
                    // locally.
                    if (!this.mRemote.transact(Stub.TRANSACTION_checkPermission, obtain, obtain2, 0) && Stub.getDefaultImpl() != null)
                    {
                        return Stub.getDefaultImpl().checkPermission(s, i, j);
                    }
                    obtain2.readException();
                    return obtain2.readInt() != 0;
                }
                finally
                {
                    // Both parcels go back to the pool on every path, including exceptions and the
                    // early return.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public String getInterfaceDescriptor()
            {
                return "br.com.ixvebex.textbook.os.IPermissionController";
            }
        }
    }

    boolean checkPermission(String p0, int p1, int p2) throws RemoteException;

    /**
     * No-op implementation: it has no binder and denies every check.
     */
    public static class Default implements IPermissionController
    {
        public IBinder asBinder()
        {
            return null;
        }

        public boolean checkPermission(final String s, final int n, final int n2) throws RemoteException
        {
            return false;
        }
    }
}

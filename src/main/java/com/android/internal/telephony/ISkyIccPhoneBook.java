/*
 * Defines a binder interface for a phone-book service and the Stub and Proxy classes that carry
 * its four calls across processes. A caller turns an IBinder into an ISkyIccPhoneBook through
 * Stub.asInterface: it gets the in-process object when the binder is local and a Proxy otherwise.
 * Each Proxy method writes the interface token and its arguments into a Parcel and sends it under
 * a transaction code. Stub.onTransact on the serving side reads the same values in the same order,
 * calls the implementation and writes the result into the reply, so codes and argument order must
 * match on both sides.
 */
package com.android.internal.telephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The phone's USIM phone-book service (binder "skyusimphonebook"), in the shape of an AIDL interface.
 */
public interface ISkyIccPhoneBook extends IInterface {

    /** Keeps the USIM load state (SkyUSimContacts.USIM_LOAD_*). */
    void setLoadState(int state) throws RemoteException;

    int getLoadState() throws RemoteException;

    /** The card's field table, one "<field index>\t<max length>" entry a field; null if unknown. */
    String[] getPbrInfo() throws RemoteException;

    /** A QMI request to the card: a 12-byte big-endian header (record id, fields, records), then the payload. */
    byte[] fw_qmi_sky(int func, int data1, int data2, int data3, byte[] data) throws RemoteException;

    /**
     * Server side: a subclass implements the four methods, and onTransact turns each incoming
     * transaction into one of those calls.
     */
    abstract class Stub extends Binder implements ISkyIccPhoneBook {
        private static final String DESCRIPTOR = "com.android.internal.telephony.ISkyIccPhoneBook";
        /**
         * These codes are the wire contract with the other process; renumbering or reordering them
         * on one side only would route calls to the wrong method.
         */
        static final int TRANSACTION_setLoadState = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getLoadState = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getPbrInfo = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_fw_qmi_sky = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface finds it, which
            // lets same-process callers skip parceling.
            attachInterface(this, DESCRIPTOR);
        }

        public static ISkyIccPhoneBook asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder living in this process yields the object itself; a remote binder yields
            // null here and is wrapped in a Proxy.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISkyIccPhoneBook) {
                return (ISkyIccPhoneBook) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's descriptor query without checking a token, because that
            // query carries none.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Rejects a parcel whose leading token is not this DESCRIPTOR; Proxy.request writes
            // that token first for exactly this check.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_setLoadState:
                    setLoadState(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getLoadState:
                    int state = getLoadState();
                    reply.writeNoException();
                    reply.writeInt(state);
                    return true;
                case TRANSACTION_getPbrInfo:
                    String[] info = getPbrInfo();
                    reply.writeNoException();
                    reply.writeStringArray(info);
                    return true;
                case TRANSACTION_fw_qmi_sky:
                    // Java evaluates arguments left to right, so the four ints and then the byte
                    // array are read in the order Proxy.fw_qmi_sky wrote them.
                    byte[] result = fw_qmi_sky(data.readInt(), data.readInt(), data.readInt(), data.readInt(),
                            data.createByteArray());
                    reply.writeNoException();
                    reply.writeByteArray(result);
                    return true;
                default:
                    // Codes this interface does not know fall through to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ISkyIccPhoneBook {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Always recycles the request parcel. On failure it also recycles the reply and
             * rethrows; on success the caller owns the reply and must recycle it. readException
             * rethrows any exception the service wrote with its reply.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
                return reply;
            }

            /**
             * The token written here is what Stub.onTransact checks with enforceInterface.
             */
            private Parcel request() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void setLoadState(int state) throws RemoteException {
                Parcel data = request();
                data.writeInt(state);
                // The reply carries no value but is still read by call for a remote exception
                // before it is recycled.
                call(TRANSACTION_setLoadState, data).recycle();
            }

            @Override
            public int getLoadState() throws RemoteException {
                Parcel reply = call(TRANSACTION_getLoadState, request());
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public String[] getPbrInfo() throws RemoteException {
                Parcel reply = call(TRANSACTION_getPbrInfo, request());
                try {
                    return reply.createStringArray();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public byte[] fw_qmi_sky(int func, int data1, int data2, int data3, byte[] bytes) throws RemoteException {
                Parcel data = request();
                data.writeInt(func);
                data.writeInt(data1);
                data.writeInt(data2);
                data.writeInt(data3);
                data.writeByteArray(bytes);
                Parcel reply = call(TRANSACTION_fw_qmi_sky, data);
                try {
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}

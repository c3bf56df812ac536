// Stand-in for the Virtuoso download SDK's InterfaceFactory: builds the engine's events.
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.Context;

import com.briridor.virtuososdk.database.impl.provider.EventInstance;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;

public final class InterfaceFactory {
    private InterfaceFactory() {
    }

    public static IEngVEvent virtuosoEvent(String name, String assetId, String network) {
        return new VirtuosoEvent(name, assetId, network);
    }

    private static final class VirtuosoEvent implements IEngVEvent {
        private final String name;
        private final String assetId;
        private final String network;
        private final long timestamp = System.currentTimeMillis() / 1000;
        private int assetDbId;
        private String data;
        private long numericData;

        VirtuosoEvent(String name, String assetId, String network) {
            this.name = name;
            this.assetId = assetId;
            this.network = network;
        }

        @Override
        public IEngVEvent setData(long data) {
            numericData = data;
            return this;
        }

        @Override
        public IEngVEvent setData(String data) {
            this.data = data;
            return this;
        }

        @Override
        public IEngVEvent setAssetId(int assetDbId) {
            this.assetDbId = assetDbId;
            return this;
        }

        @Override
        public void save(Context context, String authority) {
            new EventInstance(context, authority).addEvent(this);
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public String assetId() {
            return assetId;
        }

        @Override
        public int assetDbId() {
            return assetDbId;
        }

        @Override
        public String network() {
            return network;
        }

        @Override
        public String data() {
            return data;
        }

        @Override
        public long numericData() {
            return numericData;
        }

        @Override
        public long timestamp() {
            return timestamp;
        }
    }
}

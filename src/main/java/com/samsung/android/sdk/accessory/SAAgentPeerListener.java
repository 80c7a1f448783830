/*
 * Relays peer-discovery events from the adapter to an SAAgent. Find results in a are posted to the
 * agent's c_2 handler and delivered there, either once for each found peer or as a single
 * null-peer response carrying the failure code. Availability changes in b are delivered directly
 * on the calling thread, once for each listed peer.
 */
package com.samsung.android.sdk.accessory;

import android.util.Log;

import com.samsung.accessory.api.SAAdapter;

import java.util.Iterator;
import java.util.List;

final class SAAgentPeerListener implements SAAdapter.c {
    final SAAgent agent;

    SAAgentPeerListener(SAAgent agent) {
        this.agent = agent;
    }

    @Override
    public final void a(final int result, final List<SAPeerAgent> list) {
        // When c_2 is null, the find result is dropped and the agent gets no callback.
        if (this.agent.c_2 != null) {
            this.agent.c_2.post(new Runnable() {
                @Override
                public final void run() {
                    SAAgent.access$6700(SAAgentPeerListener.this.agent);
                    Iterator<SAPeerAgent> iterator;
                    // A zero result with an empty list produces no callback at all, since only
                    // listed peers are reported.
                    if (result == 0) {
                        iterator = list.iterator();
                        while (iterator.hasNext()) {
                            SAPeerAgent next = iterator.next();
                            Log.i(SAAgent.a_2, "onFindPeerAgentResponse : PEER_AGENT_FOUND for service " + getClass().getSimpleName());
                            SAAgentPeerListener.this.agent.onFindPeerAgentResponse(next, 0);
                        }
                        return;
                    }
                    Log.d(SAAgent.a_2, "no matching peers found  send  null  to indicate UI");
                    SAAgentPeerListener.this.agent.onFindPeerAgentResponse(null, result);
                }
            });
        }
    }

    @Override
    public final void b(int i, List<SAPeerAgent> list) {
        Iterator<SAPeerAgent> iterator;
        SAPeerAgent next;
        // Codes other than 1 and 2 are ignored, and each listed peer is passed on with the same
        // code.
        if (i == 1) {
            iterator = list.iterator();
            while (iterator.hasNext()) {
                next = iterator.next();
                Log.i(SAAgent.a_2, "onPeerAgentUpdated : PEER_AGENT_AVAILABLE for service " + getClass().getSimpleName());
                this.agent.onPeerAgentUpdated(next, 1);
            }
        } else if (i == 2) {
            iterator = list.iterator();
            while (iterator.hasNext()) {
                next = iterator.next();
                Log.i(SAAgent.a_2, "onPeerAgentUpdated : PEER_AGENT_UNAVAILABLE for service " + getClass().getSimpleName());
                this.agent.onPeerAgentUpdated(next, 2);
            }
        }
    }
}

// Stand-in for the customer-service chat SDK's contact service (no chat server exists here).
package com.alibaba.mobileim.contact;

public interface IYWContactService {
    void setCrossContactProfileCallback(IYWCrossContactProfileCallback callback);
}

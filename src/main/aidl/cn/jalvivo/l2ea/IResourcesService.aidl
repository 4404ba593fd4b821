package cn.jalvivo.l2ea;

import cn.jalvivo.l2ea.IResourcesCallback;

interface IResourcesService {
    void enter(String hash);
    void waitFor(String hash, int idx, IResourcesCallback callback);
    void leave(String hash);
    String getPeerID();
}

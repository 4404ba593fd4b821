package cn.jalvivo.l2ea;

interface IResourcesCallback {
    void onBlockComplete(String hash, int idx);
}

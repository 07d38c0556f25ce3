package com.zallaren.dnicall;

interface CompleteLister {

    public void OnComplete();
}

/*
 * Package-private callback interface with one no-argument method, onComplete.
 */
package com.zallaren.dnicall;

interface CompleteListener {

    public void onComplete();
}

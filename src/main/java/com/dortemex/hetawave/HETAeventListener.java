package com.dortemex.hetawave;

/**
 * Every callback runs on the recording thread, so a slow handler delays the next audio read and
 * can let data overrun.
 */
public interface HETAeventListener {
	// 発生時間と受信符号の一覧
	// 最初の引数は、HETArun() で受信を開始してから符号を受信するまでの経過時間 [ms]
	// 二番目以降は1フレームごとの符号
	abstract public void HETAcodeCallback(long timeMillis, String data0, String data1, String data2);
	
	// 受信開始からの経過時間を通知 [ms] (設定した待機時間が上限)
	// コールバック関数はバックグラウンドスレッドから呼び出されるので、
	// UIの操作はUIスレッドから行うべし
	abstract public void HETAcountCallback(long msec);
	
	// エラーを通知
	abstract public void HETAerrorCallback(int err);

	// 録音を始めたことを通知
	abstract public void HETAstartCallback();

	// 符号の受信・エラー・待機時間の経過で受信を終えたとき、
	// もしくは HETAstop() で録音を停止したときに発生
	abstract public void HETAstopCallback();

	// 設定した時間を経過しても符号あるいはエラーを検出できなかったときに呼ばれる
	abstract public void HETAnotfoundCallback();
}

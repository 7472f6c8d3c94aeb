/*
 * Callback through which asynchronous work hands back the string data it fetched.
 */
package pellatro.endjl.tools;

/**
 * 回调接口
 * 用于异步执行后通知调用的一方，执行成功与否
 */
public interface ServerDataCallBack{
	void onFetchComplete(String data);
}

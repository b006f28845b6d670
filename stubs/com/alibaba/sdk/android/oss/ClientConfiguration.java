// Stand-in for the Aliyun OSS SDK's ClientConfiguration: network settings of an OSSClient (none are needed
// by the stand-in client).
package com.alibaba.sdk.android.oss;

public class ClientConfiguration {
}

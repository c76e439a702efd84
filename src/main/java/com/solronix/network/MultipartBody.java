/*
 * Mutable pair of a part name and an Apache MIME content body. Both fields are null until their
 * setters run, and the setters store values without checks.
 */
package com.solronix.network;

import org.apache.http.entity.mime.content.AbstractContentBody;

/**
 * upload 에 넘기는 multipart 한 파트: 이름과 내용.
 */
public class MultipartBody {
	private String partName;
	private AbstractContentBody partBody;

	public String getPartName() {
		return partName;
	}

	public void setPartName(String partName) {
		this.partName = partName;
	}

	public AbstractContentBody getPartBody() {
		return partBody;
	}

	public void setPartBody(AbstractContentBody partBody) {
		this.partBody = partBody;
	}
}

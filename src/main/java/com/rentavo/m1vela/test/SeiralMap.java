package com.rentavo.m1vela.test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.LinkedHashMap;

public class SeiralMap extends LinkedHashMap<String, Object> implements Serializable {

	String name = "devuser";

	private void writeObject(ObjectOutputStream out) throws IOException {
		try {
			System.out.println("dkdkdkdkd");
			// name is non-transient, so defaultWriteObject already writes it and the next line
			// writes it again. readObject must read in the same order.
			out.defaultWriteObject();
			out.writeObject(name);
			throw new IOException("error");
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	// 역직렬화(Deserialization)시 작업할 내용이 있으면 작성, 예) valid data 작성
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		try {
			in.defaultReadObject();
			// The read order must mirror writeObject: default fields first, then the extra name
			// object.
			name = (String) in.readObject();
		} catch(IOException e) {
			e.printStackTrace();
		} catch(ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	// readObject 메서드의 호출로 적절한 필드의 초기화가 이루어지지 않는 경우 대비
	// 스트림(stream)에 의해 역직렬화하는 경우, 즉 readObject 메서드를 호출할 경우에는 이 메서드가 호출되지 않음
	private void readObjectNoData() throws ObjectStreamException {
	}
	
	/**
	 * Round-trips an instance through an in-memory byte array to exercise the custom hooks.
	 */
	public static void main(String[] args) {
		SeiralMap m1 = new SeiralMap();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(m1);
			ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bis);
			SeiralMap map = (SeiralMap) ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

/*
 * Serializable pair of a jan char and a fan char, each also kept as its int code in jId and fId;
 * equality and hashing look only at those codes.
 */
package cn.com.zentetix.entity;

import java.io.Serializable;

public final class Char implements Serializable {
	private static final long	serialVersionUID	= -3712732188408051103L;

	public int					jId					= 0;
	public char					jChar				= 0;
	public int					fId					= 0;
	public char					fChar				= 0;

	public Char(char jChar, char fChar) {
		this.jId = jChar;
		this.jChar = jChar;
		this.fId = fChar;
		this.fChar = fChar;
	}

	@Override
	public boolean equals(Object obj) {
		return obj == null ? false : obj instanceof Char && ((Char) obj).jId == jId && ((Char) obj).fId == fId;
	}

	@Override
	public int hashCode() {
		// Sum of the codes, so swapped pairs such as ('a','b') and ('b','a') share a hash while
		// not being equal.
		return jId + fId;
	}

	@Override
	public String toString() {
		return new StringBuffer(String.valueOf(jChar)).append(":").append(fChar).toString();
	}
}

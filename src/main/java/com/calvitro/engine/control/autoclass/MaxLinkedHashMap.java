package com.calvitro.engine.control.autoclass;

import java.util.LinkedHashMap;

public class MaxLinkedHashMap extends LinkedHashMap {
	public MaxLinkedHashMap() {
		super();
	}
}

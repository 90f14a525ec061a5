package com.norbelor.statistics;

public final class R {
	
}

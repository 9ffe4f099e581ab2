package com.c2.comm;

/** The same constants as M under the other name that callers import. */
public class AppConstants extends M {}

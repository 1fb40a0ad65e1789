package com.testdriller.db;

public class AppSession {
}

package core;

// Created by ServerSettings each time the settings are loaded.
public class Initializer {
}

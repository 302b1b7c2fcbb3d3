package dev.altevo.skyme.features.waypointer.catalog;

public class CatalogInstallState {
}

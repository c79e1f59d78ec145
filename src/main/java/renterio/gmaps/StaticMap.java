package renterio.gmaps;
public class StaticMap { }

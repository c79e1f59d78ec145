package renterio;
public class Sleak { }

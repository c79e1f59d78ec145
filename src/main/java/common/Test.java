package common;

class Test extends FieldObject {

  private String field1;
  public int field2;

  @TransientField
  public double field3 = Math.random();

  public Test(String field1, int field2) {
    super();
    this.field1 = field1;
    this.field2 = field2;
  }

}

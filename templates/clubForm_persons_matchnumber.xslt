<?xml version="1.0" encoding="UTF-8"?>
<?name Deltagarlista med nummer?>
<?description Lagens spelare med nummer och ledare, ett lag per sida?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/persons.xslt"/>
	<xsl:variable name="numbers" select="true()"/>
</xsl:stylesheet>

<?xml version="1.0" encoding="UTF-8"?>
<?name Kvitto?>
<?description Kvitto för klubbens anmälan med avgifter och inbetalningar, ett per klubb?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/receipt.xslt"/>
</xsl:stylesheet>

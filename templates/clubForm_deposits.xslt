<?xml version="1.0" encoding="UTF-8"?>
<?name Depositioner?>
<?description Klubbarnas depositionsavgifter?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Depositioner</xsl:variable>

	<xsl:template match="/Report" mode="body">
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="$clubs/Receipt//Group[@type = 'DepositionFees']//Leaf | $clubs/Receipt//Leaf[@type = 'DepositionFees']"/>
			<xsl:with-param name="cols" select="'^Club/name path count price sum payed'"/>
			<xsl:with-param name="widths" select="'3 5 1 2 2 2'"/>
			<xsl:with-param name="heads">Klubb|Avgift|Antal|Pris|Summa|Betalt</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>

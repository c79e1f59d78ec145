<?xml version="1.0" encoding="UTF-8"?>
<?name Moms?>
<?description Klubbarnas avgifter med moms?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Moms</xsl:variable>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="$clubs">
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="@name"/>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="Receipt//Leaf"/>
				<xsl:with-param name="cols" select="'path sum vatPercentage totalVat'"/>
				<xsl:with-param name="widths" select="'6 2 1 2'"/>
				<xsl:with-param name="heads">Avgift|Summa|Moms %|Moms</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>

<?xml version="1.0" encoding="UTF-8"?>
<?name Lagens spelare?>
<?description Spelarna i varje lag?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="$clubs/Teams/Team">
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="concat(../../@name, ', ', @name, ' (', @categoryName, ')')"/>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="Players/Player"/>
				<xsl:with-param name="cols" select="'shirtNbr name birthDate otherClub'"/>
				<xsl:with-param name="widths" select="'1 5 2 3'"/>
				<xsl:with-param name="heads">Nr|Spelare|Född|Annan klubb</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
